/*
 * Base for the batch and stream writers. It holds the data context, table, params and callback,
 * and turns records into MetaModel insert and update builders and key filters. Subclasses decide
 * when to call these helpers and how to group records, and justInsert tells them whether key
 * lookups are possible.
 */
package com.callevex.plugin.collect.jdbc.writer.type;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.api.data.DataWriteResultCallBack;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.collect.jdbc.writer.JDBCWriterPluginParam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.metamodel.UpdateCallback;
import org.apache.metamodel.data.RowBuilder;
import org.apache.metamodel.insert.RowInsertionBuilder;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.query.FilterItem;
import org.apache.metamodel.query.OperatorType;
import org.apache.metamodel.query.SelectItem;
import org.apache.metamodel.schema.Column;
import org.apache.metamodel.schema.ColumnType;
import org.apache.metamodel.schema.Table;
import org.apache.metamodel.update.RowUpdationBuilder;

/**
 * Shared base class. It reads the table's primary keys and columns once, and keeps a PostgreSQL
 * flag.
 */
public abstract class JdbcWriter {

    /**
     * 仅插入
     */
    protected boolean justInsert = true;

    protected final JdbcDataContext jdbcDataContext;

    protected final JDBCWriterPluginParam pluginParam;

    protected final DataWriteResultCallBack callBack;

    protected final Table table;

    /**
     * Key columns by name. This stays null when the table has no primary key, which is why key
     * methods are only reached when justInsert is false.
     */
    protected Map<String, Column> primaryColumns;

    protected boolean isPgSQL;

    /**
     * Table columns by name, used to look up each item's column type on PostgreSQL.
     */
    private final Map<String, Column> columnMap;

    public JdbcWriter(JdbcDataContext ctx,
                      Table table,
                      JDBCWriterPluginParam pluginParam,
                      DataWriteResultCallBack callBack) {
        this.jdbcDataContext = ctx;
        this.table = table;
        List<Column> primaryKeys = this.table.getPrimaryKeys();
        if (CollUtil.isNotEmpty(primaryKeys)) {
            // LinkedHashMap keeps primary key order, and the batch select and the record keys join
            // columns in that order.
            this.primaryColumns = new LinkedHashMap<>();
            for (Column column : primaryKeys) {
                this.primaryColumns.put(column.getName(), column);
            }
            // A table with at least one key switches subclasses to lookup-then-write.
            this.justInsert = false;
        }
        this.pluginParam = pluginParam;
        this.callBack = callBack;
        // Collectors.toMap throws IllegalStateException if two columns share a name.
        this.columnMap = this.table.getColumns().stream().collect(
                Collectors.toMap(Column::getName, column -> column));
        // This flag comes from the data context's product name containing PostgreSQL, separate
        // from the plugin's JdbcDBType check.
        this.isPgSQL = jdbcDataContext.getDatabaseProductName().contains("PostgreSQL");
    }

    public abstract void write(Record record);

    public abstract void end();

    private void addBuilderValue(Item item, RowBuilder<?> builder) {
        // PostgreSQL strings are parsed to match numeric columns: integer types through
        // Long.parseLong, float types through Double.parseDouble and decimal types as BigDecimal.
        // Bad text throws NumberFormatException. On PostgreSQL only, items that are not table columns are skipped.
        if (this.isPgSQL) {
            // 解决pg类型不匹配问题
            Column column = columnMap.get(item.getName());
            if (null != column) {
                if (item.getType() == ItemType.STRING && item.getValue() instanceof String) {
                    if (column.getType() == ColumnType.TINYINT || column.getType() == ColumnType.SMALLINT ||
                            column.getType() == ColumnType.INTEGER || column.getType() == ColumnType.BIGINT) {
                        // Example: "12" into an INTEGER column is written as 12L, and "3.5" into a
                        // DOUBLE column as 3.5.
                        builder.value(item.getName(), Long.parseLong((String) item.getValue()));
                    } else if (column.getType() == ColumnType.FLOAT ||
                            column.getType() == ColumnType.REAL ||
                            column.getType() == ColumnType.DOUBLE) {
                        builder.value(item.getName(), Double.parseDouble((String) item.getValue()));
                    } else if (column.getType() == ColumnType.NUMERIC || column.getType() == ColumnType.DECIMAL) {
                        builder.value(item.getName(), new BigDecimal((String) item.getValue()));
                    } else {
                        // Text for other column types, such as dates or text, passes through
                        // unchanged.
                        builder.value(item.getName(), item.getValue());
                    }
                } else {
                    // Non-string values, including ones the plugin already converted, go in as
                    // they are.
                    builder.value(item.getName(), item.getValue());
                }
            }
        } else {
            builder.value(item.getName(), item.getValue());
        }
    }

    /**
     * Sets every given item, then restricts by the key filters, and executes within the caller's
     * update script, so it joins whatever batch that script runs.
     */
    protected void buildUpdateRow(List<Item> updateColumns, List<FilterItem> filterItems, UpdateCallback callback) {
        RowUpdationBuilder builder = callback.update(table);
        for (Item item : updateColumns) {
            addBuilderValue(item, builder);
        }
        builder.where(filterItems);
        builder.execute();
    }

    /**
     * Keeps every item that is not a key column; e.g. with key id, the items id and name give just
     * name.
     */
    protected List<Item> getUpdateColumns(Record record) {
        return record.getColumns().stream().filter(item -> !primaryColumns.containsKey(item.getName())).collect(
                Collectors.toList());
    }

    /**
     * Every item, key columns included, becomes a column value of one inserted row.
     */
    protected void buildInsertRow(UpdateCallback callback, Record record) {
        RowInsertionBuilder builder = callback.insertInto(table);
        for (Item item : record.getColumns()) {
            addBuilderValue(item, builder);
        }
        builder.execute();
    }

    /**
     * Key values are joined with '_' in the table's key order, e.g. 7 and "x" give "7_x". A null
     * key value throws NullPointerException.
     */
    protected RecordWhereCondition getWhereConditions(Record record) {
        List<FilterItem> filterItems = new ArrayList<>();
        StringJoiner joiner = new StringJoiner("_");
        // The outer loop walks keys in table order, so the joined key follows the table, not the
        // record's item order. A key item missing from the record is just left out; e.g. keys id
        // and code with only id=7 give key "7" and one filter.
        for (String key : primaryColumns.keySet()) {
            for (Item item : record.getColumns()) {
                if (key.equals(item.getName())) {
                    joiner.add(item.getValue().toString());
                    filterItems.add(new FilterItem(new SelectItem(primaryColumns.get(item.getName())),
                            OperatorType.EQUALS_TO,
                            item.getValue()));
                }
            }
        }
        return new RecordWhereCondition(joiner.toString(), filterItems);
    }
}
