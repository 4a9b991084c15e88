package com.callevex.plugin.collect.kudu.writer;

import com.callevex.plugin.api.param.DataPluginParam;

import java.util.List;

/**
 * Kudu写入参数: 表名和写入的列
 */
public class KuduWriterPluginParam extends DataPluginParam {

    private String table;

    private List<String> columns;

    public String getTable() {
        return table;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
