/*
 * Writes incoming records into one database table over JDBC as a plugin writer. init opens the
 * connection and reads the table and its column types. setWriteResultCallBack then picks a batch
 * or a per-record writer. Each write trims and converts a record in place before passing it to
 * that writer. onWriteEnd lets the writer flush, and end closes the connection. The calls must
 * come in that order, because write uses the writer and callback that setWriteResultCallBack
 * creates from state set by init.
 */
package com.callevex.plugin.collect.jdbc.writer;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.DataWriteResultCallBack;
import com.callevex.plugin.api.data.IDataWritePlugin;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.DataType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.collect.jdbc.writer.type.JdbcBatchWriter;
import com.callevex.plugin.collect.jdbc.writer.type.JdbcStreamWriter;
import com.callevex.plugin.collect.jdbc.writer.type.JdbcWriter;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.util.JdbcDBType;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.schema.ColumnType;
import org.apache.metamodel.schema.Table;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class JDBCWriterPlugin extends Plugin {

    public JDBCWriterPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class JDBCIDataWritePlugin extends MessageBoxWrapper implements IDataWritePlugin, ExtensionPoint {

        private Connection connection;

        private Set<String> tableAllColumns;

        private JdbcDBType jdbcDBType;

        /**
         * Columns chosen in the param. Items outside this list are dropped even when the table has
         * them.
         */
        private List<String> writeColumns;

        /**
         * BIGINT column names here, and the INTEGER, SMALLINT and TINYINT names in intColumns.
         * Both lists are read only by convert4String on PostgreSQL.
         */
        private List<String> longColumns;

        private List<String> intColumns;

        private JdbcWriter writer;

        private JDBCWriterPluginParam pluginParam;

        private JdbcDataContext jdbcDataContext;

        private Table table;

        private DataWriteResultCallBack callBack;

        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            // The cast only succeeds for JDBCWriterPluginParam, the class pluginParamClass
            // reports; any other param throws ClassCastException.
            this.pluginParam = (JDBCWriterPluginParam) param;
            this.context = context;
            AbstractDBResourcePlugin dbiResourcePlugin = context.resourcePlugin(pluginParam.getResourceCode());

            writeColumns = pluginParam.getColumns();
            long connectBegin = System.currentTimeMillis();
            connection = dbiResourcePlugin.openConnection();
            long connectEnd = System.currentTimeMillis();
            this.mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),
                    pluginParam.getResourceCode());
            this.mb.writeLog("数据库写入插件连接数据库耗时: {}ms", connectEnd - connectBegin);
            jdbcDataContext = new JdbcDataContext(connection);
            String dbProductName = connection.getMetaData().getDatabaseProductName();
            this.mb.writeLog(dbProductName);
            jdbcDBType = JdbcDBType.of(dbProductName);
            if (JdbcDBType.HIVE == jdbcDBType) {
                // hive require db prefix
                table = jdbcDataContext.getTableByQualifiedLabel(
                        dbiResourcePlugin.getDb() + "." + this.pluginParam.getTable());
            } else {
                // Other databases qualify the table by schema, e.g. schema public and table orders
                // give the label public.orders.
                table = jdbcDataContext.getTableByQualifiedLabel(
                        dbiResourcePlugin.getSchema() + "." + this.pluginParam.getTable());
            }
            tableAllColumns = new HashSet<>();
            longColumns = new ArrayList<>();
            intColumns = new ArrayList<>();
            // One pass over the table columns fills the name set and the two numeric type lists. A
            // column of any other type only goes into the name set.
            this.table.getColumns().forEach(column -> {
                if (ColumnType.BIGINT == column.getType()) {
                    longColumns.add(column.getName());
                }
                if (ColumnType.INTEGER == column.getType() || ColumnType.SMALLINT == column.getType()
                        || ColumnType.TINYINT == column.getType()) {
                    intColumns.add(column.getName());
                }
                tableAllColumns.add(column.getName());
            });
            this.mb.writeLog("表:{}", this.pluginParam.getTable());
            this.mb.writeLog("写入方式:{}", this.pluginParam.getWriteType().name());
            this.mb.writeLog("数据形式:{}, {}", this.pluginParam.getDataType().name(), this.pluginParam.getBatchNum());
        }

        @Override
        public void begin() throws Exception {

        }

        @Override
        public void setWriteResultCallBack(DataWriteResultCallBack callBack) {
            // BATCH data buffers records and writes them in groups, and any other data type writes
            // each record as it arrives. Both writers read the table's keys in their constructor,
            // so init must have run first.
            if (this.pluginParam.getDataType() == DataType.BATCH) {
                this.writer = new JdbcBatchWriter(jdbcDataContext, this.table, this.pluginParam, callBack);
            } else {
                this.writer = new JdbcStreamWriter(jdbcDataContext, this.table, this.pluginParam, callBack);
            }
            this.callBack = callBack;
        }

        @Override
        public void write(Record record) {
            // A null or column-less record is reported as OMIT and never reaches the writer; for a
            // null record the callback receives null.
            if (null == record || CollUtil.isEmpty(record.getColumns())) {
                callBack.writeResult(record, DataWriteResult.OMIT);
                return;
            }

            processRecord(record);

            writer.write(record);

        }

        @Override
        public void onWriteEnd() {
            writer.end();
        }

        /**
         * Items are removed through the iterator, which edits the record's own column list.
         * Example: table columns id and name, a write list of only id, and items id, name and
         * extra leave just id. Only STRING and TIMESTAMP items are converted.
         */
        private void processRecord(Record record) {
            // 过滤无用字段,处理类型
            Iterator<Item> it = record.getColumns().iterator();
            while (it.hasNext()) {
                Item item = it.next();
                if (!tableAllColumns.contains(item.getName())) {
                    it.remove();
                    continue;
                }
                if (!writeColumns.contains(item.getName())) {
                    it.remove();
                    continue;
                }
                // 字符串转为数据库类型
                if (ItemType.STRING == item.getType()) {
                    // After conversion the item type stays STRING but its value may be a Long or
                    // an Integer, and the instanceof String check in JdbcWriter.addBuilderValue
                    // then leaves it unparsed.
                    item.setValue(convert4String(item.getName(), item.getValue()));
                }
                // 时间戳转化
                if (ItemType.TIMESTAMP == item.getType()) {
                    item.setValue(convert4TimeStamp(item.getValue()));
                }
            }
        }

        private Serializable convert4TimeStamp(Timestamp data) {
            // 目前只有HIVE需要转为long类型
            if (JdbcDBType.HIVE == jdbcDBType && null != data) {
                // Hive gets epoch milliseconds; a null timestamp passes through unchanged on every
                // database.
                return data.getTime();
            }
            return data;
        }

        /**
         * Only PostgreSQL changes anything: text for a BIGINT column becomes a Long, and text for
         * an INTEGER, SMALLINT or TINYINT column becomes an Integer. Text that does not parse,
         * null included, gives null. Example: "42" into a BIGINT column gives 42L, and "4x" gives
         * null.
         */
        private Serializable convert4String(String destColumnName, String data) {
            if (JdbcDBType.POSTGRESQL == jdbcDBType) {
                if (this.longColumns.contains(destColumnName)) {
                    try {
                        return Long.valueOf(data);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if (this.intColumns.contains(destColumnName)) {
                    try {
                        return Integer.valueOf(data);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            return data;
        }

        @Override
        public void end() throws Exception {
            // Closing sets connection to null, so a repeated end does nothing.
            if (null != connection) {
                // close runs before the disconnect message, so if close throws, no disconnect is
                // sent and the field keeps the connection.
                connection.close();
                connection = null;
                this.mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),
                        pluginParam.getResourceCode());
            }
        }

        @Override
        public PluginType type() {
            return PluginType.WRITER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return JDBCWriterPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "JDBCWriterConfigForm";
        }
    }
}
