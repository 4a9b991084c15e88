/*
 * Writes incoming records into one TDEngine table through Apache MetaModel over a JDBC connection,
 * packaged as a pf4j plugin with a nested extension. init must run first: it opens the connection
 * from a resource plugin, loads the destination table's schema and sorts its column names by type.
 * Each write then renames fields through the column map, drops unmapped fields, converts string
 * values to the destination column's type and inserts one row, reporting OMIT or INSERT to the
 * callback. end closes the connection and reports the disconnect.
 */
package com.callevex.plugin.collect.tdengine.writer;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.AbstractDataWritePlugin;
import com.callevex.plugin.api.param.DataType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.model.ColumnMap;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.tdengine.common.TDEngineUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.metamodel.BatchUpdateScript;
import org.apache.metamodel.UpdateCallback;
import org.apache.metamodel.insert.RowInsertionBuilder;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.schema.ColumnType;
import org.apache.metamodel.schema.Table;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class TDEngineWriterPlugin extends Plugin {
    public TDEngineWriterPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class TDEngineIDataWritePlugin extends AbstractDataWritePlugin implements ExtensionPoint {
        private Connection connection;
        private TDEngineWriterPluginParam pluginParam;
        private JdbcDataContext jdbcDataContext;
        private Table table;
        private ColumnMap columnMap;
        /**
         * Filled once in init from the destination table's schema and read by convert4String
         * through linear contains lookups on destination column names.
         */
        private List<String> timestampCols;
        private List<String> longColumns;
        private List<String> intColumns;
        /**
         * The pattern accepts ISO-8601 text with milliseconds and a zone offset. The instance is
         * shared by every write of this object, and SimpleDateFormat is not thread-safe, so
         * parsing calls must not overlap.
         */
        private final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            this.pluginParam = (TDEngineWriterPluginParam) param;
            this.context = context;
            AbstractDBResourcePlugin dbiResourcePlugin = context.resourcePlugin(pluginParam.getResourceCode());
            // Only the openConnection call is timed, and the elapsed milliseconds are logged.
            long connectBegin = System.currentTimeMillis();
            this.connection = dbiResourcePlugin.openConnection();
            long connectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            mb.writeLog("连接TDEngine耗时{}ms", connectEnd - connectBegin);
            this.jdbcDataContext = new JdbcDataContext(connection);
            String db = dbiResourcePlugin.getDb();
            this.table = TDEngineUtil.getTableInfo(jdbcDataContext, connection, db, pluginParam.getTable());
            columnMap = new ColumnMap(pluginParam.getColumns());
            timestampCols = new ArrayList<>();
            longColumns = new ArrayList<>();
            intColumns = new ArrayList<>();
            // A column has one type, so each name lands in at most one list. SMALLINT and TINYINT
            // are grouped with INTEGER and parsed as Integer.
            table.getColumns().forEach(column -> {
                if (ColumnType.TIMESTAMP == column.getType()) {
                    timestampCols.add(column.getName());
                }
                if (ColumnType.BIGINT == column.getType()) {
                    longColumns.add(column.getName());
                }
                if (ColumnType.INTEGER == column.getType() || ColumnType.SMALLINT== column.getType()|| ColumnType.TINYINT==column.getType()) {
                    intColumns.add(column.getName());
                }
            });
            mb.writeLog("表:{}", pluginParam.getTable());
            mb.writeLog("数据形式:{}, {}",  pluginParam.getDataType().name(), pluginParam.getBatchNum());
        }


        //转换字段
        private void processRecord(Record record) throws Exception {
            // An explicit iterator is needed so unmapped items can be removed in place; removing
            // through the list during a for-each would throw ConcurrentModificationException.
            Iterator<Item> it = record.getColumns().iterator();
            while (it.hasNext()) {
                Item item = it.next();
                String destName = columnMap.get(item.getName());
                if (null == destName) {
                    it.remove();
                } else {
                    // Conversion looks up the destination name before the item is renamed;
                    // non-string items keep their value as is.
                    if (ItemType.STRING == item.getType()) {
                        item.setValue(convert4String(destName, item.getValue()));
                    }
                    item.setName(destName);
                }
            }
        }

        /**
         * Checks run BIGINT, then integer, then timestamp; a name in none of the lists returns the
         * text unchanged. Null or unparsable text for a numeric column yields null, because
         * valueOf throws NumberFormatException for both.
         */
        private Serializable convert4String(String destColumnName, String data) throws Exception {
            if (longColumns.contains(destColumnName)) {
                try {
                    return Long.valueOf(data);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (intColumns.contains(destColumnName)) {
                try {
                    return Integer.valueOf(data);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // A null stays null, as the numeric columns make unparsable text.
            if (timestampCols.contains(destColumnName) && null != data) {
                // Text with both "." and "T" goes through SDF and yields a Date; text with "." but
                // no "T" must match Timestamp.valueOf's space-separated form; text without "." is
                // read as epoch milliseconds, so "1000" becomes one second after the epoch.
                // Non-numeric text in that last branch, or a ParseException, propagates to write.
                if (data.contains(".")) {
                    if (data.contains("T")) {
                        return SDF.parse(data);
                    } else {
                        return Timestamp.valueOf(data);
                    }
                } else {
                    return new Timestamp(Long.parseLong(data));
                }

            }
            return data;
        }

        @Override
        public void write(Record record) {
            // Null or empty records are reported as OMIT without touching the database.
            if (null == record || CollUtil.isEmpty(record.getColumns())) {
                callBack.writeResult(record, DataWriteResult.OMIT);
            } else {
                try {
                    processRecord(record);
                } catch (Exception e) {
                    // Checked conversion errors are rethrown unchecked because write declares
                    // none; in that case no result is reported for the record.
                    throw new RuntimeException(e);
                }
                insert(record);
                callBack.writeResult(record, DataWriteResult.INSERT);
            }
        }

        /**
         * Values are keyed by the already renamed item names, so processRecord must have run
         * first. Each call builds and executes exactly one row.
         */
        private void buildInsertRow(UpdateCallback callback, Record record) {
            RowInsertionBuilder builder = callback.insertInto(table.getName());
            for (Item item : record.getColumns()) {
                builder.value(item.getName(), item.getValue());
            }
            builder.execute();
        }


        private void insert(Record record) {
            // Both branches insert one record per call. The second branch only types the same
            // script as BatchUpdateScript, MetaModel's marker for batch-capable updates.
            if (DataType.STREAM == pluginParam.getDataType()) {
                jdbcDataContext.executeUpdate(callback -> buildInsertRow(callback, record));
            } else {
                BatchUpdateScript batchUpdateScript = callback -> buildInsertRow(callback, record);
                jdbcDataContext.executeUpdate(batchUpdateScript);
            }
        }

        @Override
        public void begin() throws Exception {

        }

        @Override
        public void end() throws Exception {
            // The null guard and the reset make repeated end calls harmless, so the disconnect is
            // reported only once.
            if (null != connection) {
                connection.close();
                connection = null;
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            }
        }

        @Override
        public PluginType type() {
            return PluginType.WRITER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return TDEngineWriterPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "TDEngineWriterConfigForm";
        }
    }
}
