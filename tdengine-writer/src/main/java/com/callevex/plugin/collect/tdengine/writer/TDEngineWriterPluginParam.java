/*
 * A mutable bean extending DataPluginParam that holds a table name and a string-to-string column
 * map; both stay null until their setters run.
 */
package com.callevex.plugin.collect.tdengine.writer;

import com.callevex.plugin.api.param.DataPluginParam;

import java.util.Map;

/**
 * TDEngine写入参数: 表名, 以及源列名 -> 目标列名
 */
public class TDEngineWriterPluginParam extends DataPluginParam {

    private String table;

    /**
     * getColumns returns this same map object rather than a copy, so edits made through either
     * reference are shared.
     */
    private Map<String, String> columns;

    public String getTable() {
        return table;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setColumns(Map<String, String> columns) {
        this.columns = columns;
    }
}
