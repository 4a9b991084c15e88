/*
 * Builds a Hive LOAD DATA LOCAL INPATH statement from a fixed template and runs it over a JDBC
 * connection taken from the database resource plugin. loadData fills three placeholders: the path
 * becomes an escaped single-quoted literal, override becomes OVERWRITE or nothing, and the table
 * name gets each dot-separated part backtick-quoted. A failure whose message says no result set
 * was produced is logged as success; any other failure is logged and rethrown unchecked.
 */
package com.callevex.plugin.collect.jdbc.writer;

import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hive数据导入操作
 */
public class HiveLoadDataService {

    private static final Logger log = LoggerFactory.getLogger(HiveLoadDataService.class);

    private static final String SRC_SQL = "LOAD DATA LOCAL INPATH ':path' :override INTO TABLE :table";

    /**
     * The word boundary stops a placeholder matching the start of a longer word, so ":pathx" would
     * be left as it is.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(":(path|override|table)\\b");

    private final boolean override;
    private final String table;
    private final String path;

    private final AbstractDBResourcePlugin dbiResourcePlugin;

    public HiveLoadDataService(AbstractDBResourcePlugin dbiResourcePlugin, String table, boolean override, String path) {
        this.dbiResourcePlugin = dbiResourcePlugin;
        this.table = table;
        this.override = override;
        this.path = path;
    }


    public void loadData() {
        Map<String, String> paramMap = new HashMap<>();
        if (override) {
            paramMap.put("override", "OVERWRITE");
        } else {
            paramMap.put("override", "");
        }
        paramMap.put("table", quoteIdentifier(table));
        paramMap.put("path", escapeLiteral(path));
        Matcher matcher = PLACEHOLDER.matcher(SRC_SQL);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement is needed because escapeLiteral adds backslashes, which
            // appendReplacement would otherwise read as escapes.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(paramMap.get(matcher.group(1))));
        }
        matcher.appendTail(buffer);
        String sql = buffer.toString();
        log.info(sql);
        try (Connection conn = dbiResourcePlugin.openConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            log.info("数据导入成功");
        } catch (Exception e) {
            // A load returns no rows, so executeQuery can fail with exactly this message even
            // though the load ran; only that exact text is treated as success.
            if ("The query did not generate a result set!".equals(e.getMessage())) {
                log.info("数据导入成功");
                log.warn(e.getMessage());
            } else {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }

    }

    private static String quoteIdentifier(String name) {
        // The limit of -1 keeps empty parts, so "a." becomes "`a`.``"; "db.my`t" becomes
        // "`db`.`my``t`".
        String[] parts = name.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return sb.toString();
    }

    private static String escapeLiteral(String value) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again: a'b
        // becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


}
