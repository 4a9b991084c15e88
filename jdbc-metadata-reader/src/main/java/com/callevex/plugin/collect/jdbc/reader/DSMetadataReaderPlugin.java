/*
 * Provides a pf4j reader extension that emits one Record per column of every table found in the
 * chosen catalogs. initRead resolves the resource plugin, the table types, the output fields and
 * the metadata service. begin then gathers per-schema table iterators concurrently into a shared
 * list and selects the first one. The framework polls hasNext and nextRecord, which expand one
 * table at a time into a record buffer, and end closes the service's connection. The calls must
 * come in this order, because begin and the readers rely on fields that initRead sets.
 */
package com.callevex.plugin.collect.jdbc.reader;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.db.meta.Column;
import cn.hutool.db.meta.Table;

import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.AbstractDataReadPlugin;
import com.callevex.plugin.common.model.OutputField;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * pf4j plugin entry; the nested extension carries all reading behaviour.
 */
public class DSMetadataReaderPlugin extends Plugin {

    public DSMetadataReaderPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class DSMetadataIDataReadPlugin extends AbstractDataReadPlugin implements ExtensionPoint {

        private AbstractDBResourcePlugin resourcePlugin;
        private boolean collectAllDB;
        private String[] tableTypes;
        /**
         * Holds the column rows of the current table, which nextRecord drains from the front.
         */
        private List<Record> records;
        /**
         * Holds one iterator per schema, appended by worker threads and taken from the front by
         * nextIterator.
         */
        private List<Iterator<Table>> tables;
        /**
         * Points to the schema iterator being expanded; it stays null until begin finds at least
         * one schema result.
         */
        private Iterator<Table> it;
        private AbstractMetadataService metadataService;
        private List<OutputField> columns;

        @Override
        public void initRead(PluginContext context, PluginParam param) throws Exception {
            DSMetadataReaderPluginParam pluginParam = (DSMetadataReaderPluginParam) param;
            this.resourcePlugin = context.resourcePlugin(pluginParam.getResourceCode());
            this.collectAllDB = pluginParam.isCollectAllDB();
            this.columns = pluginParam.getColumns();
            // With no configured types, all three TableType values are requested, i.e. {"TABLE",
            // "VIEW", "SYSTEM TABLE"}.
            List<TableType> collectTableTypes = pluginParam.getCollectTableTypes();
            if (CollUtil.isNotEmpty(collectTableTypes)) {
                this.tableTypes = collectTableTypes.stream().map(TableType::getValue).toArray(String[]::new);
            } else {
                this.tableTypes = Arrays.stream(TableType.values()).map(TableType::getValue).toArray(String[]::new);
            }
            // Uses this connection only to detect the database type and closes it when the block
            // ends; the service opens its own connection.
            try (Connection connection = resourcePlugin.openConnection()) {
                this.metadataService = MetadataServiceFactory.get(resourcePlugin, connection);
            }
            it = null;
            // filled concurrently by the schema worker threads
            tables = Collections.synchronizedList(new ArrayList<>());
            records = new ArrayList<>();
        }

        @Override
        public void begin() throws Exception {
            List<String> catalogs = new ArrayList<>();
            // Either lists every catalog the driver reports or uses only the resource's configured
            // database.
            if (collectAllDB) {
                catalogs = metadataService.getCatalogs();
            } else {
                catalogs.add(resourcePlugin.getDb());
            }
            // Each catalog task counts down in finally, so a failed task still releases the latch.
            CountDownLatch catalogLatch = new CountDownLatch(catalogs.size());
            for (String catalog : catalogs) {
                // Creates a new pool per catalog and shuts it down right after submitting;
                // shutdown still lets the queued task run to completion.
                ExecutorService catalogExecutor = Executors.newFixedThreadPool(10, r -> new Thread(r, "CatalogSyncThread"));
                CompletableFuture.runAsync(() -> {
                    try {
                        List<String> schemas = metadataService.getSchemas(catalog);
                        // getSchemas always returns at least one entry, so this latch never starts
                        // at zero.
                        CountDownLatch schemaLatch = new CountDownLatch(schemas.size());
                        for (String schema : schemas) {
                            ExecutorService schemaExecutor = Executors.newFixedThreadPool(10, r -> new Thread(r, "SchemaSyncThread"));
                            CompletableFuture.runAsync(() -> {
                                try {
                                    Iterator<Table> list = metadataService.getTables(catalog, schema, tableTypes);
                                    tables.add(list);
                                } catch (Exception e) {
                                    mb.writeExceptionLog(e);
                                } finally {
                                    schemaLatch.countDown();
                                }
                            }, schemaExecutor);
                            schemaExecutor.shutdown();
                        }
                        try {
                            // Waits up to one hour for this catalog's schema tasks; the boolean
                            // timeout result is ignored, and the task goes on regardless.
                            schemaLatch.await(1, TimeUnit.HOURS);
                        } catch (Exception e) {
                            mb.writeExceptionLog(e);
                        }
                    } catch (Exception e) {
                        mb.writeExceptionLog(e);
                    } finally {
                        catalogLatch.countDown();
                    }
                }, catalogExecutor);
                catalogExecutor.shutdown();
            }
            try {
                // After at most an hour the reader proceeds with whatever iterators have been
                // collected so far.
                catalogLatch.await(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                mb.writeExceptionLog(e);
            }
            // Selects the first iterator; if no schema produced one, it stays null.
            nextIterator();
        }

        /**
         * Advances to the next per-schema iterator by removing the head of tables, and leaves the
         * current one unchanged when the list is empty.
         */
        private void nextIterator() {
            if (tables.size() > 0) {
                this.it = tables.remove(0);
            }
        }

        /**
         * Expands the next table into one record per column, with one item per configured output
         * field in field order. For example, a table with 3 columns and the fields [tableName,
         * columnName] adds 3 records of 2 items each.
         */
        private void buildTableRecords() {
            Table table = it.next();
            for (Column column : table.getColumns()) {
                Record record = new Record();
                columns.forEach(field -> {
                    switch (field.getSrcColumnName()) {
                        case "catalog":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, table.getCatalog()));
                            break;
                        case "schema":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, table.getSchema()));
                            break;
                        case "tableName":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, table.getTableName()));
                            break;
                        case "tableRemark":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, table.getComment()));
                            break;
                        case "columnName":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, column.getName()));
                            break;
                        case "columnType":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, column.getTypeName()));
                            break;
                        case "columnSize":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, String.valueOf(column.getSize())));
                            break;
                        case "columnScale":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, String.valueOf(column.getDigit())));
                            break;
                        case "nullable":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, column.isNullable() ? "true" : "false"));
                            break;
                        case "columnRemark":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, column.getComment()));
                            break;
                        case "autoIncrement":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, column.isAutoIncrement() ? "true" : "false"));
                            break;
                        case "pk":
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, column.isPk() ? "true" : "false"));
                            break;
                        // Any source name not matched above becomes a constant taken from the
                        // field's default; a null default turns into the text "null".
                        default:
                            // 默认就是常量
                            record.add(new Item(field.getDstColumnName(), ItemType.STRING, String.valueOf(field.getDefaultValue())));
                    }
                });
                records.add(record);
            }
            // Only nextRecord calls this, and only when the buffer is empty, so the increase
            // equals this table's column count.
            totalDataNum += records.size();
        }

        @Override
        public boolean hasNext() throws Exception {
            // Stays true while buffered rows, unconsumed schema iterators or tables in the current
            // iterator remain.
            return tables.size() > 0 || records.size() > 0 || (it != null && it.hasNext());
        }

        @Override
        public long estimateDataNum() {
            // Grows as tables are expanded, which is why the estimate type is DYNAMIC_NUM.
            return totalDataNum;
        }

        @Override
        public DataNumEstimateType estimateType() {
            return DataNumEstimateType.DYNAMIC_NUM;
        }

        @Override
        public Record nextRecord() throws Exception {
            // Returns a buffered row when there is one. Otherwise it only advances state, either
            // building the next table's rows or switching iterator, and returns null, so callers
            // keep calling while hasNext is true.
            if (records.size() > 0) {
                return records.remove(0);
            } else if (it.hasNext()) {
                buildTableRecords();
            } else {
                nextIterator();
            }
            return null;
        }

        @Override
        public void end() throws Exception {
            // The service's own connection is released once the reading is over.
            metadataService.conn.close();
        }

        @Override
        public PluginType type() {
            return PluginType.READER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return DSMetadataReaderPluginParam.class;
        }

        @Override
        public String configComponent() {
            // Names the configuration form associated with this reader.
            return "DSMetadataReaderConfigForm";
        }
    }
}
