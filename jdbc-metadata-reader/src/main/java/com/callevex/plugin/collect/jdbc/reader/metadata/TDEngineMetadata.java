/*
 * Reads TDengine metadata, where a database serves as both catalog and schema. Catalogs come from
 * "show databases" with the "log" database skipped, and each catalog is its own single schema.
 * Listing tables collects names from the database's super tables and then its ordinary tables on
 * the shared connection. Each name is then passed to DbMetaUtil.getTableMeta4TD to build the
 * table.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.meta.Table;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.util.DbMetaUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title: TDEngine数据库元数据解析
 */
public class TDEngineMetadata extends AbstractMetadataService {

    private static final Logger log = LoggerFactory.getLogger(TDEngineMetadata.class);

    public TDEngineMetadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }

    /**
     * Appends non-blank names to the caller's list. Super tables are listed with "show
     * <db>.stables" and read from column "name"; ordinary tables use "show <db>.tables" and column
     * "table_name".
     */
    private void getTables(List<String> tables, Connection conn, String catalog, boolean isSuperTable) throws Exception {
        String sql = "show " + catalog + (isSuperTable ? ".stables " : ".tables ");
        try (PreparedStatement pstmt = conn.prepareStatement(sql); ResultSet rs = pstmt.executeQuery();) {
            while (rs.next()) {
                String tableName = rs.getString(isSuperTable ? "name" : "table_name");
                if (StrUtil.isNotBlank(tableName)) {
                    tables.add(tableName);
                }
            }
        }
    }

    @Override
    public List<String> getCatalogs() throws Exception {
        List<String> catalogs = new ArrayList<>();
        String sql = "show databases";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                String name = rs.getString("name");
                // The database named "log" is never returned as a catalog.
                if ("log".equals(name)) {
                    continue;
                }
                catalogs.add(name);
            }
        }
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalog) throws Exception {
        List<String> schemas = new ArrayList<>();
        // The schema is the catalog itself, so getTables receives the database name as its schema.
        schemas.add(catalog);
        return schemas;
    }

    @Override
    public Iterator<Table> getTables(String catalog, String schema, String[] tableTypes) throws Exception {
        List<String> tables = new ArrayList<>();
        // Super tables are collected before ordinary tables, so the result lists them first; the
        // requested table types are not applied.
        getTables(tables, conn, schema, true);
        getTables(tables, conn, schema, false);
        List<Table> list = new ArrayList<>();
        for (String table : tables) {
            // Each table's details are read one by one over the shared connection, so a single
            // failure aborts the whole listing.
            list.add(DbMetaUtil.getTableMeta4TD(conn, catalog, schema, table));
        }
        return list.iterator();
    }
}
