/*
 * Builds a TDEngineTable for a single table from JDBC DatabaseMetaData. getTableInfo requests the
 * column metadata with the table name wrapped in backticks, and processColumn turns each result
 * row into a TDEngineColumn, mapping the JDBC type through the context's query rewriter and
 * appending it to the table. A table with no column rows yields null, and any failure is rethrown
 * as a RuntimeException.
 */
package com.callevex.plugin.tdengine.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.schema.ColumnType;
import org.apache.metamodel.schema.Table;

public class TDEngineUtil {

    public static Table getTableInfo(JdbcDataContext context, Connection conn, String db, String tableName) {
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            TDEngineTable table = new TDEngineTable(db, null, tableName);

            try (ResultSet colRs = metaData.getColumns(db, null, "`" + tableName + "`", null)) {
                // Starting at -1 means the increment before each call numbers three rows 0, 1 and
                // 2.
                int columnNumber = -1;

                while (colRs.next()) {
                    columnNumber++;
                    processColumn(context, table, colRs, columnNumber);
                }
            }

            if (table.getColumns().size() != 0) {
                return table;
            } else {
                return null;
            }

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    private static void processColumn(JdbcDataContext context, TDEngineTable table, ResultSet rs,
                                      int columnNumber) throws SQLException {

        // COLUMN_NAME => 列名
        String columnName = rs.getString(4);

        // DATA_TYPE => jdbc数据类型
        int jdbcType = rs.getInt(5);

        // TYPE_NAME => 列类型名
        String nativeType = rs.getString(6);

        // COLUMN_SIZE => 列长度
        Integer columnSize = rs.getInt(7);

        // DECIMAL_DIGITS => 小数点长度
        Integer decimalDigits = rs.getInt(9);
        // getInt returns 0 for SQL NULL, so wasNull is checked right after reading column 9 to
        // tell a missing value from a real zero.
        if (rs.wasNull()) {
            decimalDigits = null;
        }

        ColumnType columnType = context.getQueryRewriter().getColumnType(jdbcType, nativeType, columnSize);
        int jdbcNullable = rs.getInt(11);
        // Only columnNullable counts as nullable; columnNullableUnknown and columnNoNulls both
        // give false.
        boolean nullable = jdbcNullable == DatabaseMetaData.columnNullable;

        // REMARKS => 列描述信息
        String remarks = rs.getString(12);

        TDEngineColumn column = new TDEngineColumn(columnName, columnType, table, columnNumber, nullable, nativeType, columnSize, decimalDigits, remarks);
        table.addColumn0(column);
    }

}
