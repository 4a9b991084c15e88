/*
 * Describes one output column with plain getters and setters: source and destination names, a
 * column type, a default value and an addColumn flag.
 */
package com.callevex.plugin.common.model;

import java.io.Serializable;

public class OutputField implements Serializable {

    /**
     * The fixed serialVersionUID lets serialized instances be read back while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 5252651616631219320L;

    private boolean addColumn;
    private String srcColumnName;
    private String dstColumnName;
    private String columnType;
    private String defaultValue;

    /**
     * Returns false unless setAddColumn(true) has been called.
     */
    public boolean isAddColumn() {
        return addColumn;
    }

    public String getSrcColumnName() {
        return srcColumnName;
    }

    public String getDstColumnName() {
        return dstColumnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setAddColumn(boolean addColumn) {
        this.addColumn = addColumn;
    }

    public void setSrcColumnName(String srcColumnName) {
        this.srcColumnName = srcColumnName;
    }

    public void setDstColumnName(String dstColumnName) {
        this.dstColumnName = dstColumnName;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
