/*
 * Writes each incoming record to a Kafka topic as one JSON object, as a writer extension loaded
 * through PF4J. init resolves the Kafka resource by the configured resource code, opens a producer
 * and decides whether all fields or only the configured column names are written. write then
 * converts and sends each record and reports INSERT, ERROR or OMIT to the callback, and end closes
 * the producer. The volatile stopped flag, set by end and read by write, lets a write on another
 * thread see the shutdown and report OMIT.
 */
package com.callevex.plugin.collect.kafka.writer;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.AbstractDataWritePlugin;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.model.WriteColumn;
import com.callevex.plugin.kafka.common.KafkaConnector;
import com.callevex.plugin.kafka.common.KafkaResourcePluginParam;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class KafkaWriterPlugin extends Plugin {

    public KafkaWriterPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class KafkaIDataWritePlugin extends AbstractDataWritePlugin implements ExtensionPoint {

        private KafkaWriterPluginParam pluginParam;

        private KafkaProducer<String, String> producer;

        private volatile boolean stopped;

        private Set<String> columns;
        /**
         * Stays true unless init finds a non-empty column list; while false, columns holds the
         * allowed names, so the filter in write never reads a null set.
         */
        private boolean writeAll = true;

        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {

            this.pluginParam = (KafkaWriterPluginParam) param;
            this.context = context;
            KafkaResourcePluginParam resourcePluginParam = context.resourcePluginParam(KafkaResourcePluginParam.class,
                    pluginParam.getResourceCode());


            // Only the producer creation is timed; the elapsed milliseconds go to the job log.
            long connectBegin = System.currentTimeMillis();
            producer = KafkaConnector.getProducer(resourcePluginParam);
            long connectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),
                    pluginParam.getResourceCode());
            mb.writeLog("连接Kafka Producer耗时: {}ms",
                    connectEnd - connectBegin);

            // A null or empty column list keeps writeAll true, so every item is written; duplicate
            // column names collapse into the set.
            if (CollUtil.isNotEmpty(pluginParam.getColumns())) {
                writeAll = false;
                columns = pluginParam.getColumns().stream().map(WriteColumn::getColumnName).collect(Collectors.toSet());
            }
        }

        @Override
        public void begin() throws Exception {

        }

        @Override
        public void end() throws Exception {
            // Set before closing so later write calls report OMIT; nulling the producer makes a
            // second end call close nothing and send no second disconnect notice.
            stopped = true;
            if (null != producer) {
                producer.close();
                producer = null;
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),
                        pluginParam.getResourceCode());
            }
        }

        @Override
        public void write(Record record) {
            if (!stopped) {
                try {
                    // 提取数据记录中的数据项
                    JSONObject json = new JSONObject();
                    for (Item item : record.getColumns()) {
                        // Skips an item unless all fields are written or its name is configured,
                        // e.g. columns {a,b} drop an item named c.
                        if (!(writeAll || columns.contains(item.getName()))) {
                            continue;
                        }
                        // Items sharing a name overwrite each other, so the last value wins.
                        json.put(item.getName(), item.getValue());
                    }
                    // The message has no key; send is asynchronous, so INSERT is reported once the
                    // record is handed to the producer, not when the broker acknowledges it.
                    producer.send(new ProducerRecord<>(pluginParam.getTopic(), json.toString()));
                    callBack.writeResult(record, DataWriteResult.INSERT);
                } catch (Exception e) {
                    mb.writeErrorLog("数据项[{}]写入到Kafka错误，原因是:{}", JSON.toJSONString(record), e.getMessage());
                    callBack.writeResult(record, DataWriteResult.ERROR);
                }
            } else {
                callBack.writeResult(record, DataWriteResult.OMIT);
            }
        }

        @Override
        public PluginType type() {
            return PluginType.WRITER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return KafkaWriterPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "KafkaWriterConfigForm";
        }
    }
}
