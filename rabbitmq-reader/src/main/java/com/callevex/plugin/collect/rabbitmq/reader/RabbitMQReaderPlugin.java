/*
 * Reads RabbitMQ queue messages as flat string records in a pf4j-loaded data plugin. init opens
 * the connection and channel. begin registers a manual-ack consumer that pushes each delivery into
 * a bounded buffer and, when a wait time is set, starts an idle watchdog. next drains the buffer,
 * acknowledges and converts the JSON body, and end stops intake and closes the channel and
 * connection. The consumer thread, the watchdog and the reading caller share the buffer, the
 * last-delivery timestamp and the stop flag, so init must run before begin and begin before
 * reading.
 */
package com.callevex.plugin.collect.rabbitmq.reader;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.IDataReadPlugin;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.rabbit.common.RabbitConnector;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * Plugin entry that only passes the wrapper to the base class; the reading work lives in the
 * nested extension.
 */
public class RabbitMQReaderPlugin extends Plugin {


    public RabbitMQReaderPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * Extension implementing the reader contract; its fields are set in init and used by begin,
     * next and end, so init must come first.
     */
    @Extension
    public static class RabbitMQIDataReadPlugin extends MessageBoxWrapper implements IDataReadPlugin, ExtensionPoint {

        /**
         * Buffer bound of 65,536 messages; when it is full, put in the consumer callback blocks
         * the delivery thread until next frees a slot.
         */
        private static final int CAPACITY = 64 * 1024;

        private RabbitMQReaderPluginParam pluginParam;

        private Connection connection;

        private Channel channel;

        private BlockingQueue<MessageTuple> queue;

        /**
         * Epoch milliseconds of the last delivery, written by the consumer thread and read by the
         * watchdog to measure idleness.
         */
        private AtomicLong lastUpdate;

        /**
         * Volatile because the watchdog and end set it while the reading thread checks it in
         * hasNext and the consumer checks it on each delivery.
         */
        private volatile boolean stopped = false;

        private boolean continuousListen;
        private long maxWaitTime;

        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {

            pluginParam = (RabbitMQReaderPluginParam) param;

            this.context = context;

            queue = new ArrayBlockingQueue<>(CAPACITY);

            long connectBegin = System.currentTimeMillis();

            connection = RabbitConnector.connectionFactory(context, pluginParam.getResourceCode()).newConnection();

            long connectEnd = System.currentTimeMillis();

            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());

            mb.writeLog("连接RabbitMQ耗时: {}ms", connectEnd - connectBegin);

            channel = connection.createChannel();

            lastUpdate = new AtomicLong(System.currentTimeMillis());

            mb.writeLog("监听等待时间：{}", pluginParam.getListenWaitTime());

            // A wait time of 0 or below means listen forever; otherwise minutes become
            // milliseconds, so 5 becomes 300,000.
            continuousListen = pluginParam.getListenWaitTime() <= 0;
            maxWaitTime = continuousListen ? Long.MAX_VALUE : TimeUnit.MINUTES.toMillis(pluginParam.getListenWaitTime());
        }

        @Override
        public void begin() throws Exception {


            // Resets the idle clock so the time between init and begin does not count toward the
            // wait time.
            lastUpdate.set(System.currentTimeMillis());

            // autoAck is false, so each message stays unacknowledged until next acks it.
            channel.basicConsume(pluginParam.getQueue(), false, new DefaultConsumer(channel) {

                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                           byte[] body) throws IOException {

                    long deliveryTag = envelope.getDeliveryTag();

                    // Once stopped, deliveries are neither buffered nor acknowledged here.
                    if (!stopped) {
                        try {
                            lastUpdate.set(System.currentTimeMillis());
                            queue.put(new MessageTuple(deliveryTag, new String(body, StandardCharsets.UTF_8)));
                        } catch (Exception e) {
                            mb.writeExceptionLog(e);
                        }
                    }
                }
            });

            // The watchdog checks once a minute, so with a 5-minute wait and no deliveries,
            // stopped turns true after about 5 to 6 idle minutes; being a daemon it does not hold
            // the JVM open.
            if (!continuousListen) {
                Thread t = new Thread(() -> {
                    while (true) {
                        try {
                            TimeUnit.MINUTES.sleep(1);
                        } catch (InterruptedException ignored) {
                        }
                        if (System.currentTimeMillis() - lastUpdate.get() > maxWaitTime) {
                            break;
                        }
                    }
                    stopped = true;
                });
                t.setDaemon(true);
                t.start();
            }
        }

        @Override
        public boolean hasNext() throws Exception {
            // Stays true after stopping until the buffer is empty, so messages already buffered
            // are still returned.
            return !stopped || queue.size() != 0;
        }

        @Override
        public Record next() throws Exception {

            MessageTuple messageTuple;
            // Continuous mode blocks until a message arrives; otherwise it waits at most one
            // minute and returns null if nothing came, letting the caller recheck hasNext after
            // the watchdog stops intake.
            if (continuousListen) {
                messageTuple = queue.take();
            } else {
                messageTuple = queue.poll(1, TimeUnit.MINUTES);
            }
            if (null == messageTuple) {
                return null;
            }

            String msg = messageTuple.getMsg();

            long deliveryTag = messageTuple.getDeliveryTag();

            // multiple=true also acknowledges every earlier unacked tag on this channel; because
            // the buffer is FIFO, those were already taken. The ack precedes parsing, so a message
            // that fails to parse is still acknowledged.
            channel.basicAck(deliveryTag, true);

            try {
                JSONObject jsonObject = JSONObject.parseObject(msg);

                Set<Map.Entry<String, Object>> set = jsonObject.entrySet();

                Record record = new Record();

                // Each top-level key becomes a STRING item holding its value's toString, e.g.
                // {"a":1,"b":"x"} gives a="1" and b="x"; a null value throws, and any parse or
                // conversion failure is rethrown as IllegalArgumentException carrying the raw
                // text.
                for (Map.Entry<String, Object> entry : set) {
                    record.add(new Item(entry.getKey(), ItemType.STRING, entry.getValue().toString()));
                }

                return record;

            } catch (Exception e) {
                throw new IllegalArgumentException("不可识别的数据：" + msg);
            }
        }

        @Override
        public long estimateDataNum() {
            return 0;
        }

        @Override
        public DataNumEstimateType estimateType() {
            return DataNumEstimateType.CANNOT_ESTIMATE;
        }

        @Override
        public void end() throws Exception {

            stopped = true;

            // The connection is closed in finally, so it still closes if closing the channel
            // throws; the disconnect notice is sent only when a connection existed.
            try {
                if (null != channel) {
                    channel.close();
                    channel = null;
                }
            } finally {
                if (null != connection) {
                    connection.close();
                    connection = null;
                    mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
                }
            }

            // Clearing discards buffered messages that were never acknowledged, so the broker
            // keeps them for redelivery once the channel closes.
            if (null != queue) {
                queue.clear();
                queue = null;
            }

            mb.writeLog("RabbitMQ读插件停止读取Queue[{}]消息.", pluginParam.getQueue());
        }

        @Override
        public PluginType type() {
            return PluginType.READER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return RabbitMQReaderPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "RabbitMQReaderConfigForm";
        }
    }
}
