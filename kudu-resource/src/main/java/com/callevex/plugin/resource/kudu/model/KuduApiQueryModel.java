/*
 * Request body shared by the Kudu endpoints, carrying the connection parameters plus the table
 * name and paging values, filled in by JSON binding through its setters.
 */
package com.callevex.plugin.resource.kudu.model;

import com.callevex.plugin.kudu.common.KuduResourcePluginParam;

/**
 * @description kudu请求结构
 */
public class KuduApiQueryModel {

    /**
     * Every endpoint that takes this model passes this value to the plugin's init.
     */
    private KuduResourcePluginParam param;

    private String tableName;

    private String execSql;

    /**
     * page defaults to 0 when omitted, while pageSize defaults to 20.
     */
    private int page;

    private int pageSize = 20;

    public KuduResourcePluginParam getParam() {
        return this.param;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getExecSql() {
        return this.execSql;
    }

    public int getPage() {
        return this.page;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setParam(KuduResourcePluginParam param) {
        this.param = param;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setExecSql(String execSql) {
        this.execSql = execSql;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
