/*
 * Reads database metadata into hutool Table objects. A table's comment comes from the getTables
 * REMARKS column, its primary keys from getPrimaryKeys, and each getColumns row becomes one column
 * built by ColumnUtil. The DataSource overload opens and closes its own connection and resolves
 * the catalog and schema itself. The Connection overloads leave the connection open for the
 * caller. The TDengine variant reads no keys or comment and searches columns without a schema.
 */
package com.callevex.plugin.common.util;

import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.meta.MetaUtil;
import cn.hutool.db.meta.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * Table names and table metadata of a database, as hutool meta Tables whose columns ColumnUtil
 * builds.
 */
public class DbMetaUtil {

    public static List<String> getTables(DataSource ds) {
        // Delegates entirely to hutool's MetaUtil to list the table names visible through the
        // DataSource.
        return MetaUtil.getTables(ds);
    }

    public static Table getTableMeta(DataSource ds, String tableName) {
        try (Connection conn = ds.getConnection()) {
            String catalog = MetaUtil.getCatalog(conn);
            String schema = MetaUtil.getSchema(conn);
            String remark = null;
            // Only the first matching row's REMARKS is used; if no row matches, remark stays null
            // and the table is still built.
            try (ResultSet rs = conn.getMetaData().getTables(catalog, schema, tableName, null)) {
                if (rs.next()) {
                    remark = rs.getString("REMARKS");
                }
            }
            return getTableMeta(conn, catalog, schema, tableName, remark);
        } catch (SQLException e) {
            // Any SQLException, including one raised while closing the connection, is rethrown
            // unchecked with the table name in the message.
            throw new DbRuntimeException(e, "Get table [{}] meta info error!", tableName);
        }
    }

    public static Table getTableMeta(Connection conn, String catalog, String schema, String tableName, String remark)
            throws SQLException {
        Table table = newTable(catalog, schema, tableName, remark);
        DatabaseMetaData metaData = conn.getMetaData();
        try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, tableName)) {
            // The null check covers a driver that returns no result set; each reported key column
            // name is added to the table.
            while (null != rs && rs.next()) {
                table.addPk(rs.getString("COLUMN_NAME"));
            }
        }
        addColumns(table, metaData, catalog, schema, tableName);
        return table;
    }

    /**
     * TDengine takes the table name backtick-quoted in the getColumns pattern and reports no
     * primary keys.
     */
    public static Table getTableMeta4TD(Connection conn, String catalog, String schema, String tableName)
            throws SQLException {
        Table table = newTable(catalog, schema, tableName, null);
        // Passing a null schema means the schema does not narrow the getColumns search.
        addColumns(table, conn.getMetaData(), catalog, null, "`" + tableName + "`");
        return table;
    }

    private static Table newTable(String catalog, String schema, String tableName, String remark) {
        Table table = Table.create(tableName);
        table.setCatalog(catalog);
        table.setSchema(schema);
        table.setComment(remark);
        return table;
    }

    private static void addColumns(Table table, DatabaseMetaData metaData, String catalog, String schema,
                                   String tableName) throws SQLException {
        try (ResultSet rs = metaData.getColumns(catalog, schema, tableName, null)) {
            while (null != rs && rs.next()) {
                // Each getColumns row becomes one column, which ColumnUtil builds from the row at
                // the cursor's current position.
                table.setColumn(ColumnUtil.create(table, rs));
            }
        }
    }
}
