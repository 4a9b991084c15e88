/*
 * Turns one row of JDBC column metadata into a Hutool `Column`, either through the static factory
 * or the constructor, which calls the inherited `init`. Both wrap a `SQLException` in a
 * `DbRuntimeException` naming the table. `getColumn` reads the standard
 * `DatabaseMetaData.getColumns` fields.
 */
package com.callevex.plugin.common.util;

import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.meta.Column;
import cn.hutool.db.meta.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ColumnUtil extends Column {

    public static Column create(Table table, ResultSet columnMetaRs) {
        try {
            return getColumn(table, columnMetaRs);
        } catch (SQLException e) {
            throw new DbRuntimeException(e, "Get table [{}] meta info error!", table.getTableName());
        }
    }

    public ColumnUtil(Table table, ResultSet columnMetaRs) {
        try {
            init(table, columnMetaRs);
        } catch (SQLException e) {
            throw new DbRuntimeException(e, "Get table [{}] meta info error!", table.getTableName());
        }
    }

    public static Column getColumn(Table table, ResultSet columnMetaRs) throws SQLException {
        Column column = new Column();
        column.setTableName(table.getTableName());
        column.setName(columnMetaRs.getString("COLUMN_NAME"));
        // Primary-key status comes from the `Table` object, so the table's key list must already
        // be loaded.
        column.setPk(table.isPk(columnMetaRs.getString("COLUMN_NAME")));
        column.setType(columnMetaRs.getInt("DATA_TYPE"));
        String typeName = columnMetaRs.getString("TYPE_NAME");
        // Removes the last parenthesised number from the type name, e.g. "VARCHAR(255)" becomes
        // "VARCHAR".
        typeName = ReUtil.delLast("\\(\\d+\\)", typeName);
        column.setTypeName(typeName);
        column.setSize(columnMetaRs.getInt("COLUMN_SIZE"));
        // `NULLABLE` is an int code in JDBC metadata; `getBoolean` maps any nonzero code,
        // including "unknown", to true.
        column.setNullable(columnMetaRs.getBoolean("NULLABLE"));
        column.setComment(columnMetaRs.getString("REMARKS"));

        // Some drivers may not provide these columns; the failure is ignored and the column keeps
        // its defaults.
        try {
            column.setDigit(columnMetaRs.getInt("DECIMAL_DIGITS"));
        } catch (SQLException e) {
            // ignore
        }
        try {
            String auto = columnMetaRs.getString("IS_AUTOINCREMENT");
            // The JDBC value "YES" is read as true; other values leave auto-increment unset.
            if (BooleanUtil.toBoolean(auto)) {
                column.setAutoIncrement(true);
            }
        } catch (SQLException e) {
            // ignore
        }
        return column;
    }
}
