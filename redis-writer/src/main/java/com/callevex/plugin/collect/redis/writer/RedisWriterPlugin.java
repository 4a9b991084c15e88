/*
 * Writes incoming records to a single Redis key as JSON strings, in batches. init looks up the
 * Redis connection by the parameter's resource code and reads the key's current type from Redis.
 * It rejects types the connector does not support and builds the optional column filter. write
 * turns each record into a JSON string and appends it under the lock. flush pushes the buffer and
 * clears it. end runs a final flush, then closes the connector and reports the disconnect. init
 * must run first, because it creates the lock, buffer and connector that the other methods use.
 */
package com.callevex.plugin.collect.redis.writer;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.AbstractDataWritePlugin;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisConnectorFactory;
import com.callevex.plugin.redis.common.RedisKeyType;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * Only hands the wrapper to the pf4j base class; all writing happens in the nested extension.
 */
public class RedisWriterPlugin extends Plugin {



    public RedisWriterPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class RedisIDataWritePlugin extends AbstractDataWritePlugin implements ExtensionPoint {

        /**
         * Example: 1200 records to a list key are pushed as 500 and 500 during write, and the last
         * 200 are pushed in end().
         */
        private static final int BATCH_SIZE = 500;
        private RedisConnector connector;
        private String key;
        private List<String> batch;
        /**
         * Holds trimmed names, so a configured " id" matches a column named "id"; matching is
         * otherwise exact.
         */
        private Set<String> fields;
        private boolean chooseFields = false;
        private RedisKeyType keyType;
        /**
         * Guards the buffer between appends in write and the push-then-clear in flush.
         */
        private Lock lock;

        private PluginContext context;

        RedisWriterPluginParam pluginParam;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            this.pluginParam = (RedisWriterPluginParam) param;
            this.context = context;
            RedisResourcePluginParam resourcePluginParam = context.resourcePluginParam(RedisResourcePluginParam.class,pluginParam.getResourceCode());
            long connectBegin = System.currentTimeMillis();
            this.connector = RedisConnectorFactory.get(resourcePluginParam);
            long connectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),pluginParam.getResourceCode());
            mb.writeLog("连接redis耗时: {}ms", connectEnd - connectBegin);
            key = pluginParam.getKey();

            // The type comes from the key as it already exists in Redis, and an unsupported type
            // stops init before the buffer or filter is built.
            keyType = RedisKeyType.of(this.connector.type(key), key);
            if (!connector.supportType(keyType)) {
                throw new UnsupportedOperationException("不支持的KEY的类型:" + keyType.getText());
            }
            lock = new ReentrantLock();
            batch = new ArrayList<>();

            // An empty or absent field list leaves chooseFields false, so every column is written.
            if (CollUtil.isNotEmpty(pluginParam.getFields())) {
                fields = new HashSet<>();
                chooseFields = true;
                for (String part : pluginParam.getFields()) {
                    fields.add(part.trim());
                }
            }
        }

        @Override
        public void begin() throws Exception {

        }

        @Override
        public void write(Record record) {
            // Columns outside the filter are dropped, so a record with no matching column is still
            // buffered as "{}".
            JSONObject writeObj = new JSONObject();
            for (Item item : record.getColumns()) {
                if (chooseFields) {
                    if (fields.contains(item.getName())) {
                        writeObj.put(item.getName(), item.getValue());
                    }
                } else {
                    writeObj.put(item.getName(), item.getValue());
                }
            }
            lock.lock();
            try {
                batch.add(writeObj.toString());
            } finally {
                lock.unlock();
            }
            // A LIST batch flushes when it reaches BATCH_SIZE. A STRING key is SET whole,
            // so its records wait for end(), which pushes whatever is left.
            if (batch.size() >= BATCH_SIZE && keyType != RedisKeyType.STRING) {
                flush();
            }
            // Each record is reported as inserted once it is buffered, before any push to Redis.
            callBack.writeResult(record, DataWriteResult.INSERT);
        }

        @Override
        public synchronized void flush() {
            if (null != batch && batch.size() > 0) {
                lock.lock();
                try {
                    // A broken connection fails the flush, and the batch keeps its records.
                    if (connector.isConnectionBroken()) {
                        throw new IllegalStateException("redis连接已断开, " + batch.size() + "条数据未写入");
                    }
                    // If push throws, clear is skipped and the records stay in the buffer.
                    connector.push(keyType, key, batch);
                    batch.clear();
                } finally {
                    lock.unlock();
                }
            }
        }

        @Override
        public void end() throws Exception {
            try {
                // The close and disconnect report sit in finally, so they run even when the last
                // flush throws.
                flush();
            } finally {
                batch = null;
                if (null != connector) {
                    connector.close();
                    connector = null;
                    mb.sendResourceDisconnectInfo(context.flowCode(),context.taskCode(), context.jobCode(),pluginParam.getResourceCode());
                }
            }
        }

        @Override
        public PluginType type() {
            return PluginType.WRITER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return RedisWriterPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "RedisWriterConfigForm";
        }
    }
}
