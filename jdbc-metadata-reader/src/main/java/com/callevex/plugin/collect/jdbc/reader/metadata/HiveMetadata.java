/*
 * Reads Hive metadata with HiveQL over the single inherited connection instead of JDBC metadata
 * calls. The catalog list is just the configured catalog, and schemas come from "show databases".
 * Listing tables switches the connection's current database with "use" and then runs "show
 * tables". Each table is then described with "describe extended", which yields its columns and a
 * comment parsed from the detailed-information row. Because "use" changes shared connection state,
 * the table listing must stay synchronized.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.meta.Column;
import cn.hutool.db.meta.Table;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title: Hive数据库元数据解析
 */
public class HiveMetadata extends AbstractMetadataService {

    private static final Logger log = LoggerFactory.getLogger(HiveMetadata.class);


    public HiveMetadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }


    @Override
    public List<String> getCatalogs() throws Exception {
        List<String> catalogs = new ArrayList<>();
        // Hive is not queried for catalogs; the one value comes from the plugin's configured
        // parameters, so the list always has exactly one entry, even if that entry is null.
        catalogs.add(resourcePlugin.getParam().getCatalog());
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalog) throws Exception {
        List<String> schemas = new ArrayList<>();
        String sql = "show databases";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                // "database_name" is the column label Hive gives to "show databases" output.
                schemas.add(rs.getString("database_name"));
            }
        }
        return schemas;
    }

    /**
     * Synchronized: use switches the one shared connection's database, so the schema threads take
     * their use and show tables in turn.
     */
    @Override
    public synchronized Iterator<Table> getTables(String catalog, String schema, String[] tableTypes) throws Exception {
        List<Table> tables = new ArrayList<>();
        // The schema is backtick-quoted so a name with spaces or backticks stays a single
        // identifier in the "use" statement.
        String updateSql = "use " + quoteIdentifier(schema);
        try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
            stmt.executeUpdate();
            String sql = "show tables";
            try (Statement st = conn.createStatement()) {
                ResultSet rs = st.executeQuery(sql);
                while (rs.next()) {
                    String tableName = rs.getString("tab_name");
                    // A table that fails to describe is logged and left out, so one bad table does
                    // not cost the rest of the schema.
                    try {
                        Table table = getTableMeta(catalog, schema, tableName);
                        tables.add(table);
                    } catch (Exception e) {
                        log.error("[Exception getTable Exception] --> " +
                                "the exception message is:{}", e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Failures of "use" or "show tables" are logged and rethrown, so the caller sees a
            // schema-level error rather than an empty iterator.
            log.error("[Exception getTable Exception] --> " +
                    "the exception message is:{}", e.getMessage(), e);
            throw e;
        }
        return tables.iterator();
    }

    /**
     * @title getTableMeta
     * @description 获取表元数据
     */
    public Table getTableMeta(String catalog, String schema, String tableName) throws Exception {
        // 获取表字段信息
        Table table = Table.create(tableName);
        try {
            table.setCatalog(catalog);
            table.setSchema(schema);
            // Qualifying the table with the schema makes the describe independent of which
            // database the last "use" selected.
            String sql = "describe extended " + quoteIdentifier(schema) + "." + quoteIdentifier(tableName);
            try (Statement st = conn.createStatement()) {
                ResultSet rs = st.executeQuery(sql);
                while (rs.next()) {
                    // Rows whose name or type is empty, such as the blank separator rows in
                    // describe output, are skipped and become neither a column nor a comment.
                    if (ObjectUtil.isNotEmpty(rs.getString("col_name")) && ObjectUtil.isNotEmpty(rs.getString("data_type"))) {
                        // In this row the data_type cell holds the whole detailed-table text,
                        // which is parsed for the table comment instead of being read as a column.
                        if (rs.getString("col_name").equals("Detailed Table Information")) {
                            table.setComment(this.getTableComment(String.valueOf(rs.getString("data_type"))));
                        } else {
                            Column column = new Column();
                            column.setName(String.valueOf(rs.getString("col_name")));
                            column.setTypeName(String.valueOf(rs.getString("data_type")));
                            column.setComment(rs.getString("comment"));
                            table.setColumn(column);
                        }
                    }
                }
            }
            return table;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure, including a failed query, is logged and rethrown unchecked with the
            // original exception as cause.
            throw new DbRuntimeException("Get columns error!", e.getMessage(), e);
        }
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`; a
     * null name becomes `null` through String.valueOf.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Returns the text between "comment=" and the next ", ", or up to the end if no such separator
     * follows. For example, "owner:x, comment=sales, type:y" gives "sales". Blank input, or input
     * without the prefix, gives null.
     */
    private String getTableComment(String tableInfo) {
        if (null == tableInfo || tableInfo.trim().length() == 0) {
            return null;
        }
        final String commentPrefix = "comment=";
        tableInfo = tableInfo.trim();
        if (!tableInfo.contains(commentPrefix)) {
            return null;
        }
        int startIndex = tableInfo.indexOf(commentPrefix);
        int endIndex = tableInfo.indexOf(", ", startIndex);
        int beginIndex = startIndex + commentPrefix.length();
        String comment;
        if (endIndex < 0) {
            comment = tableInfo.substring(beginIndex);
        } else {
            comment = tableInfo.substring(beginIndex, endIndex);
        }
        return comment;
    }

}
