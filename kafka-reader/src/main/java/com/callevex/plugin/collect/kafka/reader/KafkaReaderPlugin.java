/*
 * Reads messages from one Kafka topic and hands them to the plugin framework as records, each
 * message parsed as a JSON object. init subscribes a consumer and starts one background thread
 * that polls in five-second waits and puts every message value into a bounded queue. next takes
 * values from that queue on the caller's thread, turns each JSON object into a record of string
 * items, and commits offsets after every 500 parsed records. A read-write lock keeps a poll from
 * running while commitSync or close runs. end stops the loop, interrupts the thread and closes the
 * consumer.
 */
package com.callevex.plugin.collect.kafka.reader;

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
import com.callevex.plugin.kafka.common.KafkaConnector;
import com.callevex.plugin.kafka.common.KafkaResourcePluginParam;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * kafka数据读取插件
 *
 */
public class KafkaReaderPlugin extends Plugin {


    public KafkaReaderPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * Registered through pf4j; all fields below are set by init and shared between the polling
     * thread and the caller of hasNext and next.
     */
    @Extension
    public static class KafkaIDataReadPlugin extends MessageBoxWrapper implements IDataReadPlugin, ExtensionPoint {

        /**
         * 缓冲区容量
         */
        private static final int CAPACITY = 0x10000;

        /**
         * 最小批次大小
         */
        private static final int MIN_BATCH_SIZE = 500;

        private KafkaConsumer<String, String> consumer;

        private BlockingQueue<String> queue;

        private AtomicInteger counter;

        /**
         * Written by the polling thread when the idle limit passes and by end, and read by hasNext
         * on another thread, so it must be volatile.
         */
        private volatile boolean stopped;

        private ExecutorService es;
        private KafkaReaderPluginParam pluginParam;
        /**
         * The read lock is held around poll and the write lock around commitSync and close, so
         * those calls never overlap.
         */
        private ReadWriteLock readWriteLock;
        // 是否持续监听任务
        private boolean continuousListen;
        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            this.pluginParam = (KafkaReaderPluginParam) param;
            this.context = context;
            KafkaResourcePluginParam resourcePluginParam = context.resourcePluginParam(KafkaResourcePluginParam.class, pluginParam.getResourceCode());
            long connectBegin = System.currentTimeMillis();
            // Timed so the connect cost appears in the job log.
            consumer = KafkaConnector.getConsumer(resourcePluginParam);
            long connectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            mb.writeLog("连接Kafka Consumer耗时: {}ms", connectEnd - connectBegin);
            // 订阅topic
            consumer.subscribe(Collections.singletonList(pluginParam.getTopic()));
            queue = new ArrayBlockingQueue<>(CAPACITY);
            counter = new AtomicInteger(0);
            readWriteLock = new ReentrantReadWriteLock();
            es = Executors.newSingleThreadExecutor();

            // 开始监听消息
            mb.writeLog("监听等待时间：{}", pluginParam.getListenWaitTime());
            // A wait time of zero or less means listen forever; for example, 3 gives a limit of
            // 180000 ms.
            continuousListen = pluginParam.getListenWaitTime() <= 0;
            // 监听等待时间
            long maxWaitTime = continuousListen ? Long.MAX_VALUE : TimeUnit.MINUTES.toMillis(pluginParam.getListenWaitTime());

            es.execute(() -> {
                // Idle time counts from the start of the loop or from the last non-empty poll.
                AtomicLong lastGetTime = new AtomicLong(System.currentTimeMillis());
                // 拉取消息
                while (!stopped) {
                    ConsumerRecords<String, String> records;
                    Lock lock = readWriteLock.readLock();
                    lock.lock();
                    try {
                        // 拉取一次消息
                        records = consumer.poll(Duration.ofSeconds(5));
                    } finally {
                        lock.unlock();
                    }
                    // An empty poll only stops the loop once no record has arrived within the
                    // limit, and a non-empty poll resets the clock.
                    if (null != records && !records.isEmpty()) {
                        lastGetTime.set(System.currentTimeMillis());
                        for (ConsumerRecord<String, String> record : records) {
                            try {
                                queue.put(record.value());
                            } catch (InterruptedException exception) {
                                // end() interrupts a put that waits on a full queue nobody drains.
                                return;
                            } catch (Exception exception) {
                                mb.writeExceptionLog(exception);
                            }
                        }
                    } else {
                        // 持续监听或未超过等待时间时继续拉取
                        if (continuousListen || (System.currentTimeMillis() - lastGetTime.get() < maxWaitTime)) {
                            continue;
                        }
                        // 超过等待时间仍未获取到数据，停止监听
                        stopped = true;
                    }
                }
            });
        }

        @Override
        public boolean hasNext() throws Exception {
            // True while polling goes on or while queued values are left.
            return !stopped || queue.size() != 0;
        }

        @Override
        public Record next() throws Exception {
            String json;
            // 无限制监听，一直等待读取
            if (continuousListen) {
                json = queue.take();
            } else {
                // Waits at most one minute; if nothing arrives, json is null and next returns
                // null.
                json = queue.poll(1, TimeUnit.MINUTES);
            }
            if (null == json) {
                return null;
            }
            try {
                JSONObject object = JSONObject.parseObject(json);
                Set<Map.Entry<String, Object>> set = object.entrySet();
                Record record = new Record();
                for (Map.Entry<String, Object> entry : set) {
                    // Every value is stored as its string form and a null value as a NULL item. A
                    // message that is not a JSON object ends in the IllegalArgumentException below.
                    record.add(null == entry.getValue() ? new Item(entry.getKey(), ItemType.NULL, null)
                            : new Item(entry.getKey(), ItemType.STRING, entry.getValue().toString()));
                }
                // 当数据量达到指定值时，自动提交，避免重复消费
                int num = counter.incrementAndGet();
                // The write lock makes the commit wait for any running poll; the counter then
                // restarts at zero, so the next commit comes 500 records later.
                if (num >= MIN_BATCH_SIZE) {
                    Lock lock = readWriteLock.writeLock();
                    lock.lock();
                    try {
                        consumer.commitSync();
                    } finally {
                        lock.unlock();
                    }
                    counter.set(0);
                }
                return record;
            } catch (Exception e) {
                mb.writeExceptionLog(e);
                // Parse failures are logged and rethrown with the raw message so the caller sees
                // which value failed.
                throw new IllegalArgumentException("不可识别的数据：" + json);
            }
        }

        @Override
        public long estimateDataNum() {
            // Always zero, together with CANNOT_ESTIMATE below, because the topic is unbounded.
            return 0;
        }

        @Override
        public DataNumEstimateType estimateType() {
            return DataNumEstimateType.CANNOT_ESTIMATE;
        }

        /**
         * Nothing to do here, since init already starts the polling thread.
         */
        @Override
        public void begin() throws Exception {

        }

        @Override
        public void end() throws Exception {
            // 结束监听
            stopped = true;
            // stopped is set first so the polling loop exits; shutdownNow interrupts a poll or a
            // put still running, and the write lock waits until the poll has let the consumer go.
            if (null != es) {
                es.shutdownNow();
                es = null;
            }
            // consumer is set to null after close, so a second end call skips both the close and
            // the disconnect notice.
            if (null != consumer) {
                Lock lock = readWriteLock.writeLock();
                lock.lock();
                try {
                    consumer.close();
                } finally {
                    lock.unlock();
                }
                consumer = null;
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            }
            mb.writeLog("Kafka读插件停止读取Topic[{}]消息.", pluginParam.getTopic());
        }

        @Override
        public PluginType type() {
            return PluginType.READER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return KafkaReaderPluginParam.class;
        }

        @Override
        public String configComponent() {
            // Name of the form used to edit KafkaReaderPluginParam.
            return "KafkaReaderConfigForm";
        }
    }
}
