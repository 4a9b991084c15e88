/*
 * Holds one TDEngine column's metadata as an immutable MetaModel Column: name, mapped ColumnType,
 * owning table, position, nullability, native type name, size, decimal digits and remarks.
 * TDEngineUtil fills every field from a JDBC column-metadata row, and the getters hand the values
 * back unchanged. Names are quoted with backticks, and the column always reports itself as neither
 * indexed nor a primary key.
 */
package com.callevex.plugin.tdengine.common;

import org.apache.metamodel.schema.Column;
import org.apache.metamodel.schema.ColumnType;
import org.apache.metamodel.schema.Table;

public class TDEngineColumn implements Column {

    private static final long serialVersionUID = -4168728623182201017L;

    /**
     * 字段名
     */
    private final String columnName;

    /**
     * org.apache.metamodel.schema.ColumnType(identifies id columnType,such as string,long,vchar,char,timestamp)
     */
    private final ColumnType columnType;

    /**
     * 表信息
     */
    private final Table table;

    /**
     * 字段顺序
     */
    private final int columnNumber;

    /**
     * 字段是否可空
     */
    private final boolean nullable;

    /**
     * 字段数据类型
     */
    private final String nativeType;

    /**
     * 字段长度
     */
    private final Integer columnSize;

    /**
     * 字段值小数点后长度
     */
    private final Integer decimalDigits;

    /**
     * 字段注释
     */
    private final String remarks;

    public TDEngineColumn(String columnName,
                          ColumnType columnType,
                          Table table,
                          int columnNumber,
                          boolean nullable,
                          String nativeType,
                          Integer columnSize,
                          Integer decimalDigits,
                          String remarks) {
        // The constructor only stores values; the column is added to its table separately, through
        // TDEngineTable.addColumn0.
        this.columnName = columnName;
        this.columnType = columnType;
        this.table = table;
        // Zero-based position as counted by TDEngineUtil, so the first metadata row gets 0.
        this.columnNumber = columnNumber;
        this.nullable = nullable;
        this.nativeType = nativeType;
        this.columnSize = columnSize;
        // Null when the driver reported no decimal digits, which keeps that case distinct from 0.
        this.decimalDigits = decimalDigits;
        this.remarks = remarks;
    }

    @Override
    public String getName() {
        return columnName;
    }

    @Override
    public String getQuote() {
        return "`";
    }

    @Override
    public String getQuotedName() {
        // For a column named ts this yields `ts`, the same backtick quote the owning TDEngineTable
        // uses.
        return getQuote() + this.getName() + getQuote();
    }

    @Override
    public String getQualifiedLabel() {
        // The label is the bare column name, with no table prefix.
        return columnName;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public ColumnType getType() {
        return columnType;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public Boolean isNullable() {
        // The primitive field is boxed here, so the result is never null.
        return nullable;
    }

    public String getRemarks() {
        return remarks;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public Integer getDecimalDigits() {
        return decimalDigits;
    }

    @Override
    public String getNativeType() {
        return nativeType;
    }

    @Override
    public boolean isIndexed() {
        return false;
    }

    @Override
    public int compareTo(Column o) {
        return 0;
    }

    @Override
    public boolean isPrimaryKey() {
        return false;
    }

}
