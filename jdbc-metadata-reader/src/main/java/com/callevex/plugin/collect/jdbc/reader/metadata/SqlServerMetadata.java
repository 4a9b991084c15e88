/*
 * Reads SQL Server metadata and filters out system objects. Catalogs come from the inherited JDBC
 * DatabaseMetaData, leaving out the built-in system databases. Schemas are read the same way with
 * the fixed database roles and system schemas removed, and the catalog name is used as a fallback
 * schema. Listing tables opens a separate connection whose URL points at the requested database,
 * then builds each table through DbMetaUtil.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import cn.hutool.db.meta.Table;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.util.DbMetaUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * @title: SqlServerMetadata
 */
public class SqlServerMetadata extends AbstractMetadataService {

    /**
     * @field DRIVERCLASS 数据库驱动
     */
    private static final String DRIVERCLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public SqlServerMetadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }

    @Override
    public List<String> getCatalogs() throws Exception {
        List<String> catalogs = new ArrayList<>();
        // These four built-in system databases never appear in the returned catalog list.
        List<String> systemCatalogs = Arrays.asList("master", "model", "msdb", "tempdb");
        try (ResultSet rs = dbMetaData.getCatalogs()) {
            while (rs.next()) {
                String catalog = rs.getString(1);
                // 判断是否为系统库
                if (systemCatalogs.contains(catalog)) {
                    continue;
                }
                catalogs.add(catalog);
            }
        }
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalog) throws Exception {
        List<String> schemas = new ArrayList<>();
        // The fixed database roles also show up as schemas, so they are removed together with
        // INFORMATION_SCHEMA and sys.
        List<String> systemSchemas = Arrays.asList("db_accessadmin", "db_backupoperator", "db_datareader",
                "db_datawriter", "db_ddladmin", "db_denydatareader", "db_denydatawriter", "db_owner",
                "db_securityadmin", "INFORMATION_SCHEMA", "sys");
        // 获取某个数据库对应的所有模式
        try (ResultSet rs = dbMetaData.getSchemas(catalog, null)) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                // 判断是否为系统模式
                if (systemSchemas.contains(schema)) {
                    continue;
                }
                schemas.add(schema);
            }
        }
        // If every schema was filtered out or none was reported, the catalog name is returned as
        // the only schema, so callers still iterate once per catalog.
        if (schemas.size() == 0) {
            schemas.add(catalog);
        }
        return schemas;
    }

    @Override
    public Iterator<Table> getTables(String catalog, String schema, String[] tableTypes) throws Exception {
        List<Table> tables = new ArrayList<>();
        // The table list is read through a connection opened on the requested database and closed
        // on exit, so tables from other databases are not returned.
        try (Connection connection = this.changeConnection(catalog);
             ResultSet rs = connection.getMetaData().getTables(catalog, schema, null, tableTypes)) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                String remark = rs.getString("REMARKS");
                Table table = DbMetaUtil.getTableMeta(conn, catalog, schema, name, remark);
                tables.add(table);
            }
        }
        return tables.iterator();
    }

    /**
     * @title changeConnection
     * @description 切换库连接
     */
    private Connection changeConnection(String catalog) throws Exception {
        Class.forName(DRIVERCLASS);
        String connString = this.connectionString.replaceFirst("databaseName=[^;]*", "databaseName=" + catalog);
        return DriverManager.getConnection(connString, this.username, this.password);
    }

}
