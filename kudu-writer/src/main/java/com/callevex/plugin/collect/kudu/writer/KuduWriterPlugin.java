/*
 * Writes incoming records as inserts into one Kudu table, using a connection built from a resource
 * that the plugin context looks up by resource code. init must run first: it opens the client,
 * checks the table exists, keeps only the table columns named in the config, and opens a
 * background-flushing session that write and end share. write turns each record into one insert,
 * applies it, flushes every 500 applied rows and reports the record as inserted. end flushes and
 * closes the session and client, then throws if the server refused any rows.
 */
package com.callevex.plugin.collect.kudu.writer;

import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.AbstractDataWritePlugin;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.kudu.common.KuduConnector;
import com.callevex.plugin.kudu.common.KuduResourcePluginParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RowError;
import org.apache.kudu.client.SessionConfiguration;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class KuduWriterPlugin extends Plugin {
    public KuduWriterPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * Marked as a pf4j extension so the plugin host can discover this writer and create it.
     */
    @Extension
    public static class KuduIDataWritePlugin extends AbstractDataWritePlugin implements ExtensionPoint  {

        private KuduClient kuduClient;

        private KuduTable kuduTable;

        private KuduSession kuduSession;

        /**
         * Counts inserts applied to the session since init; write uses it to decide when to force
         * a flush.
         */
        private AtomicLong counter;

        /**
         * Holds the table columns whose names appear in the configured column list, keyed by name;
         * write skips record items whose names are not keys here.
         */
        private Map<String, ColumnSchema> columnMap;

        private KuduWriterPluginParam pluginParam;

        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            this.context = context;
            this.pluginParam = (KuduWriterPluginParam) param;
            KuduResourcePluginParam resourcePluginParam = context.resourcePluginParam(KuduResourcePluginParam.class, pluginParam.getResourceCode());
            // 建立连接
            long begin = System.currentTimeMillis();
            this.kuduClient = KuduConnector.of(resourcePluginParam);
            long end = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            mb.writeLog("连接Kudu耗时: {}ms", end - begin);
            this.counter = new AtomicLong(0);
            // 获取表
            if (!kuduClient.tableExists(pluginParam.getTable())) {
                throw new IllegalArgumentException("Kudu表[" + pluginParam.getTable() + "]不存在!");
            }
            this.kuduTable = kuduClient.openTable(pluginParam.getTable());
            List<ColumnSchema> writeColumns = kuduTable.getSchema().getColumns();
            // Filtering walks the table schema, so a configured name that the table lacks is
            // dropped without any error.
            writeColumns = writeColumns.stream().filter(columnSchema -> pluginParam.getColumns().contains(columnSchema.getName())).collect(Collectors.toList());
            this.columnMap = new HashMap<>();
            writeColumns.forEach(columnSchema -> columnMap.put(columnSchema.getName(), columnSchema));
            this.kuduSession = kuduClient.newSession();
            // In this mode apply only buffers the insert and rows are sent in the background, so
            // rows the server refuses show up as pending errors on the session instead of being
            // thrown from apply.
            kuduSession.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
        }

        @Override
        public void begin() throws Exception {

        }

        @Override
        public void write(Record record) {
            Insert insert = kuduTable.newInsert();
            PartialRow partialRow = insert.getRow();
            for (Item item : record.getColumns()) {
                // Table columns with no matching item are left unset in the row, so the server
                // applies its own defaults or rules for them.
                if (columnMap.containsKey(item.getName())) {
                    KuduWriterRows.addColumn(partialRow, columnMap.get(item.getName()), item);
                }
            }
            try {
                kuduSession.apply(insert);
                // incrementAndGet starts from 1, so the 500th, 1000th and later multiples trigger
                // a flush, while the 499th does not.
                long count = counter.incrementAndGet();
                // flush every 500 rows
                if (count % 500 == 0) {
                    kuduSession.flush();
                }
            } catch (KuduException e) {
                // Wraps the checked KuduException because write declares no checked exceptions.
                throw new RuntimeException(e);
            }
            // This is reported once the insert is applied to the session, not when the server
            // confirms it; rows the server refuses fail end().
            callBack.writeResult(record, DataWriteResult.INSERT);
        }

        @Override
        public void end() throws Exception {
            // Starts as an empty array so the check at the end works even when there was no
            // session.
            RowError[] errors = new RowError[0];
            // The null checks let end run after an init that failed partway, or run a second time,
            // without failing on a field that is already null.
            if(null != kuduSession) {
                kuduSession.flush();
                kuduSession.close();
                // Rows the server refused in background flushes wait in the session's collector.
                errors = kuduSession.getPendingErrors().getRowErrors();
                kuduSession = null;
            }
            if(null != kuduClient) {
                kuduClient.close();
                kuduClient = null;
                // Disconnect info is sent only when a client was actually open.
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            }
            if (errors.length > 0) {
                // The message gives the number of refused rows but shows only the first error.
                throw new IllegalStateException("Kudu写入失败" + errors.length + "条, 如: " + errors[0]);
            }
        }

        @Override
        public PluginType type() {
            return PluginType.WRITER;
        }



        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return KuduWriterPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "KuduWriterConfigForm";
        }
    }


}
