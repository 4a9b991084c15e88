/*
 * Builds Kudu cluster metadata as a list of table JSON objects, each holding the table name, the
 * table comment and a columns list with each column's name, type, key flag and comment.
 * buildResourceInfo lists the tables and opens each one through the same client, and buildColumn
 * maps each schema column. If opening any table fails, the exception is wrapped in a
 * RuntimeException and no list is returned.
 */
package com.callevex.plugin.resource.kudu;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.ListTablesResponse;

public final class KuduUtil {
    /**
     * The caller owns the client and closes it; this method only reads through it.
     */
    public static Object buildResourceInfo(KuduClient client) throws Exception{
        ListTablesResponse resp = client.getTablesList();
        List<ListTablesResponse.TableInfo> tables = resp.getTableInfosList();
        if (CollUtil.isNotEmpty(tables)) {
            // buildTable throws checked exceptions, which cannot leave the stream lambda, so each
            // one is wrapped in a RuntimeException.
            return tables.stream().map(table -> {
                try {
                    return buildTable(client, table);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
        }
        // A cluster with no tables yields an empty list rather than null.
        return Collections.emptyList();
    }

    private static JSONObject buildTable(KuduClient client, ListTablesResponse.TableInfo table) throws Exception{
        String tableName = table.getTableName();
        // Each table is opened only to read its comment and schema, which costs one open per
        // listed table.
        KuduTable kuduTable = client.openTable(tableName);
        JSONObject tableJson = new JSONObject();
        tableJson.set("tableName", tableName);
        tableJson.set("comment", kuduTable.getComment());
        List<ColumnSchema> columns = kuduTable.getSchema().getColumns();
        if (CollUtil.isNotEmpty(columns)) {
            List<JSONObject> children = columns.stream()
                .map(KuduUtil::buildColumn)
                .collect(Collectors.toList());
            tableJson.set("columns", children);
        } else {
            tableJson.set("columns", Collections.emptyList());
        }
        return tableJson;
    }

    private static JSONObject buildColumn(ColumnSchema columnSchema) {
        JSONObject columnInfo = new JSONObject();
        columnInfo.set("name", columnSchema.getName());
        // The column's Type enum value is stored as is, so its JSON form depends on how the JSON
        // library serializes enums.
        columnInfo.set("typeName", columnSchema.getType());
        columnInfo.set("key", columnSchema.isKey());
        columnInfo.set("comment", columnSchema.getComment());
        return columnInfo;
    }
}
