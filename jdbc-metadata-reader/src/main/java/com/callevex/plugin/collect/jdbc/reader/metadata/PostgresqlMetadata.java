/*
 * Lists PostgreSQL metadata, where each connection sees only one database. Catalogs come from
 * pg_database over the shared connection. Schema and table lookups each open a fresh connection to
 * the requested database by rewriting the end of the stored connection URL. The tables are then
 * built through DbMetaUtil on that same connection, which is closed when the method returns.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import cn.hutool.db.meta.Table;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.util.DbMetaUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title: PostgresqlMetadata
 */
public class PostgresqlMetadata extends AbstractMetadataService {

    private static final Logger log = LoggerFactory.getLogger(PostgresqlMetadata.class);

    /**
     * @field DRIVERCLASS 数据库驱动
     */
    private static final String DRIVERCLASS = "org.postgresql.Driver";


    public PostgresqlMetadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }

    @Override
    public List<String> getCatalogs() throws Exception {
        List<String> catalogs = new ArrayList<>();
        // Template databases are left out, since they cannot hold user tables that are being read.
        String sql = "select datname from pg_database where datistemplate=false";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                catalogs.add(rs.getString("datname"));
            }
        } catch (Exception e) {
            log.error("[Exception getSchema Exception] --> " +
                    "the exception message is:{}", e.getMessage(), e);
        }
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalog) throws Exception {
        List<String> schemas = new ArrayList<>();
        // Both built-in system schemas are dropped, so only user schemas are returned.
        List<String> systemSchemas = Arrays.asList("information_schema", "pg_catalog");
        // 获取某个数据库对应的所有模式
        try (Connection connection = this.changeConnection(catalog);
             ResultSet rs = connection.getMetaData().getSchemas(catalog, null)) {
            while (rs.next()) {
                // 判断是否为系统模式
                if (systemSchemas.contains(rs.getString(1))) { //去掉系统模式
                    continue;
                }
                schemas.add(rs.getString(1));
            }
        }
        return schemas;
    }

    @Override
    public Iterator<Table> getTables(String catalog, String schema, String[] tableTypes) throws Exception {
        List<Table> tables = new ArrayList<>();
        // A new connection to the requested database is needed because the shared connection
        // cannot see other databases' tables; try-with-resources closes it along with the result
        // set.
        try (Connection connection = this.changeConnection(catalog);
             ResultSet rs = connection.getMetaData().getTables(catalog, schema, null, tableTypes)) {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableRemark = rs.getString("REMARKS");
                // The per-database connection is passed in so column reads happen while it is
                // still open, before the try block closes it.
                Table table = DbMetaUtil.getTableMeta(connection, catalog, schema, tableName, tableRemark);
                tables.add(table);
            }
        }
        return tables.iterator();
    }

    private Connection changeConnection(String catalog) throws Exception {
        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName(DRIVERCLASS);
        String connString = connectionString.substring(0, (connectionString.lastIndexOf("/") + 1)) + catalog;
        return DriverManager.getConnection(connString, username, password);
    }

}
