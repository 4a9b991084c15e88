/*
 * A serializable holder for the name of one output column, set and read only through its
 * accessors.
 */
package com.callevex.plugin.common.model;

import java.io.Serializable;

/**
 * One column a writer outputs.
 */
public class WriteColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setColumnName is called; no value is checked.
     */
    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
