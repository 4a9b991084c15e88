/*
 * Holds the writer's own settings on top of DataPluginParam: the target table name, the write type
 * and the list of columns to write. JDBCWriterPlugin reads them in init, and the writers read the
 * write type to decide whether existing keys are updated.
 */
package com.callevex.plugin.collect.jdbc.writer;

import com.callevex.plugin.api.param.DataPluginParam;

import java.util.List;

public class JDBCWriterPluginParam extends DataPluginParam {

    private String table;

    private WriteType writeType;

    private List<String> columns;

    public String getTable() {
        return table;
    }

    public WriteType getWriteType() {
        return writeType;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setWriteType(WriteType writeType) {
        this.writeType = writeType;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
