/*
 * A pf4j plugin whose extension reads the rows of one Kudu table as records, optionally filtered.
 * initRead must run first: it connects, checks that the table exists, opens it, picks the
 * projected columns, turns the query condition into predicates and builds the scanner. hasNext
 * then pulls batches from the scanner into iterator. nextRecord takes one row from the current
 * batch and converts it with KuduRowConverter, so it yields rows only after hasNext has returned
 * true. end closes the client.
 */
package com.callevex.plugin.collect.kudu.reader;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.AbstractDataReadPlugin;
import com.callevex.plugin.kudu.common.KuduConnector;
import com.callevex.plugin.kudu.common.KuduResourcePluginParam;

import java.text.NumberFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * Kudu 读取插件, 支持条件过滤
 */
public class KuduReaderPlugin extends Plugin {

    public KuduReaderPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class KuduIDataReadPlugin extends AbstractDataReadPlugin implements ExtensionPoint {

        private KuduClient kuduClient;

        private KuduScanner kuduScanner;

        /**
         * The current batch. It is null before the first batch and after each batch runs out,
         * which tells hasNext when to fetch the next one.
         */
        private RowResultIterator iterator;

        /**
         * The output columns in table order. The converter reads row column i as header column i,
         * so this list must match the scanner's projection.
         */
        private List<ColumnSchema> header;

        /**
         * One formatter slot per output column, filled lazily by KuduRowConverter and reused
         * across rows.
         */
        private NumberFormat[] numberFormats;

        private KuduTable table;

        private PluginContext context;

        private KuduReaderPluginParam pluginParam;

        @Override
        public void initRead(PluginContext context, PluginParam param) throws Exception {
            this.pluginParam = (KuduReaderPluginParam) param;
            this.context = context;
            KuduResourcePluginParam resourcePluginParam = context.resourcePluginParam(KuduResourcePluginParam.class, pluginParam.getResourceCode());
            // The timing covers only the KuduConnector.of call.
            long connectBegin = System.currentTimeMillis();
            this.kuduClient = KuduConnector.of(resourcePluginParam);
            long connectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            mb.writeLog("连接Kudu耗时: {}ms", (connectEnd - connectBegin));

            String tableName = pluginParam.getTableName();
            boolean exists = kuduClient.tableExists(tableName);
            if (!exists) {
                throw new IllegalArgumentException("Kudu表[" + tableName + "]不存在.");
            }

            this.table = kuduClient.openTable(tableName);
            List<ColumnSchema> columns = table.getSchema().getColumns();
            List<String> projectColumns = null;
            header = columns;
            // Without configured columns every column is read and projectColumns stays null. With
            // them, header keeps the table's order, not the configured order; names must match
            // exactly, and configured names missing from the table are ignored.
            if (CollUtil.isNotEmpty(pluginParam.getColumns())) {
                // 过滤要使用的列
                header = columns.stream()
                        .filter(columnSchema -> pluginParam.getColumns().stream().anyMatch(
                                part -> columnSchema.getName().equals(part.getSrcColumnName())))
                        .collect(Collectors.toList());
                projectColumns = header.stream().map(ColumnSchema::getName).collect(Collectors.toList());
            }
            this.numberFormats = new NumberFormat[header.size()];

            KuduScanner.KuduScannerBuilder builder = kuduClient.newScannerBuilder(table).setProjectedColumnNames(projectColumns);

            if (StrUtil.isNotBlank(pluginParam.getQueryCondition())) {
                // 支持条件过滤
                KuduQueryConditionParser parser = new KuduQueryConditionParser(columns);
                List<KuduPredicate> predicates = parser.parseQueryCondition(pluginParam.getQueryCondition());
                if (CollUtil.isNotEmpty(predicates)) {
                    for (KuduPredicate predicate : predicates) {
                        builder.addPredicate(predicate);
                    }
                }
            }
            kuduScanner = builder.build();
        }

        @Override
        public void begin() throws Exception {

        }

        @Override
        public boolean hasNext() throws Exception {
            // A new batch is fetched only when none is held and the scanner reports more rows.
            if (iterator == null && kuduScanner.hasMoreRows()) {
                iterator = kuduScanner.nextRows();
            }
            if (null == iterator) {
                return false;
            }

            boolean hasNext = iterator.hasNext();
            // An exhausted or empty batch is dropped and the call repeats, so empty batches are
            // skipped until a row or the end of the scan. For batches of 0 rows then 5 rows, true
            // comes from the second batch.
            if (!hasNext) {
                iterator = null;
                return hasNext();
            }
            return true;
        }

        @Override
        public long estimateDataNum() {
            try {
                // This is the live row count of the whole table from its statistics, not the
                // filtered count; 0 is returned when the statistics cannot be read.
                return table.getTableStatistics().getLiveRowCount();
            } catch (KuduException e) {
                mb.writeExceptionLog(e);
                return 0;
            }
        }

        @Override
        public DataNumEstimateType estimateType() {
            return DataNumEstimateType.STATIC_NUM;
        }

        @Override
        public Record nextRecord() throws Exception {
            if (null == iterator) {
                return null;
            }
            RowResult row = iterator.next();
            if (null == row) {
                return null;
            }
            return KuduRowConverter.convert(header, numberFormats, row);
        }

        @Override
        public void end() throws Exception {
            // The null check and the reset make a second call to end do nothing.
            if (null != kuduClient) {
                kuduClient.close();
                kuduClient = null;
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            }
        }

        @Override
        public String configComponent() {
            return "KuduReaderConfigForm";
        }

        @Override
        public PluginType type() {
            return PluginType.READER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return KuduReaderPluginParam.class;
        }
    }
}
