/*
 * Carries one paged query against a database resource: its connection parameters, a table name or
 * SQL text, a page number and a page size.
 */
package com.callevex.plugin.common.model;

import com.callevex.plugin.api.param.DBResourcePluginParam;

public class DataApiQueryModel {

    // 数据源相关参数
    private DBResourcePluginParam param;
    // 表名
    private String tableName;
    // 查询语句
    private String execSql;
    // 当前页
    private int page;
    // 每页条数
    private int pageSize = 20;

    public DBResourcePluginParam getParam() {
        return param;
    }

    public String getTableName() {
        return tableName;
    }

    public String getExecSql() {
        return execSql;
    }

    /**
     * Returns 0 until setPage is called.
     */
    public int getPage() {
        return page;
    }

    /**
     * Returns 20 unless setPageSize has been called.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setParam(DBResourcePluginParam param) {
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
