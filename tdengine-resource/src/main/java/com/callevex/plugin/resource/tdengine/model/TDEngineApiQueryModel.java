/*
 * Carries one API request: the connection settings every endpoint passes to init, plus the table
 * name for table paging and the SQL text for previews.
 */
package com.callevex.plugin.resource.tdengine.model;

import com.callevex.plugin.resource.tdengine.TDEngineResourcePluginParam;

/**
 * TDEngine数据查询 参数model
 */
public class TDEngineApiQueryModel {
    private TDEngineResourcePluginParam param;
    private String tableName;
    private String execSql;
    /**
     * page defaults to 0 and pageSize to 20 when the request body omits them; both are sent to
     * preview as strings.
     */
    private int page;
    private int pageSize = 20;

    public TDEngineResourcePluginParam getParam() {
        return param;
    }

    public String getTableName() {
        return tableName;
    }

    public String getExecSql() {
        return execSql;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setParam(TDEngineResourcePluginParam param) {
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
