/*
 * Reads catalog, schema and table metadata through JDBC DatabaseMetaData on a connection that is
 * opened from a database resource plugin at construction. The catalog and schema lists feed the
 * table lookup, which turns each table row into a Table that DbMetaUtil builds on the same
 * connection. All lookups share the one conn and dbMetaData fields. The factory picks a concrete
 * subclass for each database type.
 */
package com.callevex.plugin.collect.jdbc.reader;

import cn.hutool.db.meta.Table;

import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.util.DbMetaUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMetadataService {

    public Connection conn;
    public final DatabaseMetaData dbMetaData;
    public AbstractDBResourcePlugin resourcePlugin;
    public String connectionString;
    public String username;
    public String password;

    /**
     * Opens a dedicated connection through the resource plugin and caches its DatabaseMetaData, so
     * conn must stay open for as long as any lookup runs; the reader plugin closes it in end().
     */
    public AbstractMetadataService(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        this.resourcePlugin = resourcePlugin;
        this.conn = resourcePlugin.openConnection();
        this.dbMetaData = conn.getMetaData();
        this.connectionString = resourcePlugin.getConnectionString();
        this.username = resourcePlugin.getUsername();
        this.password = resourcePlugin.getPassword();
    }

    public List<String> getCatalogs() throws Exception {
        List<String> catalogs = new ArrayList<>();
        try (ResultSet rs = dbMetaData.getCatalogs()) {
            while (rs.next()) {
                catalogs.add(rs.getString(1));
            }
        }
        return catalogs;
    }

    /**
     * Passes a null schema pattern, so every schema of the given catalog is listed.
     */
    public List<String> getSchemas(String catalog) throws Exception {
        List<String> schemas = new ArrayList<>();
        try (ResultSet rs = dbMetaData.getSchemas(catalog, null)) {
            while (rs.next()) {
                schemas.add(rs.getString("TABLE_SCHEM"));
            }
        }
        // When the driver reports no schemas, the catalog name itself becomes the single schema,
        // so callers always get at least one entry to hand to getTables; for example, an empty
        // result for "sales" yields ["sales"].
        if (schemas.size() == 0) {
            schemas.add(catalog);
        }
        return schemas;
    }

    public Iterator<Table> getTables(String catalog, String schema, String[] tableTypes) throws Exception {

        // A null table-name pattern means no name filter in DatabaseMetaData.getTables.
        return getTables(catalog, schema, null, tableTypes);
    }

    /**
     * Loads every matching table eagerly, column metadata included, before returning, so the
     * ResultSet is already closed when callers walk the in-memory iterator.
     */
    public Iterator<Table> getTables(String catalog, String schema, String tableName, String[] tableTypes) throws Exception {
        List<Table> tables = new ArrayList<>();
        try (ResultSet rs = dbMetaData.getTables(catalog, schema, tableName, tableTypes)) {
            while (rs.next()) {
                // 获取每个表的信息
                String name = rs.getString("TABLE_NAME");
                String remark = rs.getString("REMARKS");
                Table table = DbMetaUtil.getTableMeta(conn, catalog, schema, name, remark);
                tables.add(table);
            }
        }
        return tables.iterator();
    }
}
