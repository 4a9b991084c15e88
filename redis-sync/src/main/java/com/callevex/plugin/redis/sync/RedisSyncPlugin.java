/*
 * Registers a pf4j plugin whose extension copies a set of Redis keys, given as a
 * source-to-destination map, either across two resources or within one Redis when both resource
 * codes are equal. operate opens the connectors, sorts the source keys by type and deletes the
 * destination keys. It then copies string keys together through mGetSetKeys and list keys one by
 * one through syncKey with KeySynchronizer. The connectors, the sameRedis flag and the success,
 * failure, element and byte counters are instance fields written by all three methods and reported
 * at the end of operate. The counters start at zero only when the extension object is created, not
 * on each operate call.
 */
package com.callevex.plugin.redis.sync;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.api.IOperatePlugin;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisConnectorFactory;
import com.callevex.plugin.redis.common.RedisKeyType;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class RedisSyncPlugin extends Plugin {

    public RedisSyncPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class RedisSyncIOperatePlugin extends MessageBoxWrapper implements IOperatePlugin, ExtensionPoint {
        private RedisConnector srcRedisConnector;
        private RedisConnector destRedisConnector;
        /**
         * Starts true and is cleared only when the two resource codes differ; while it is true,
         * destRedisConnector stays null and every read and write goes through srcRedisConnector.
         */
        private boolean sameRedis = true;
        /**
         * 同步成功的key数量
         */
        private int successNum;
        /**
         * 同步失败的key数量
         */
        private int failNum;
        /**
         * 同步的元素数量
         */
        private long totalCount;
        /**
         * 同步的总字节数
         */
        private long totalSize;


        @Override
        public Object operate(PluginContext context, PluginParam param) {

            // Any parameter of another type throws ClassCastException here.
            RedisSyncPluginParam pluginParam = (RedisSyncPluginParam) param;
            // 获取redis连接
            RedisResourcePluginParam srcResourcePluginParam = context.resourcePluginParam(RedisResourcePluginParam.class, pluginParam.getSrcResourceCode());
            // Wall-clock milliseconds around connector creation give the connect time written to
            // the log.
            long srcConnectBegin = System.currentTimeMillis();
            srcRedisConnector = RedisConnectorFactory.get(srcResourcePluginParam);
            long srcConnectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getSrcResourceCode());
            // 标记源连接耗时
            mb.writeLog("连接源端redis耗时: {}ms", srcConnectEnd - srcConnectBegin);

            // Equality of resource codes, not of Redis addresses, decides sameRedis; a null source
            // code throws NullPointerException here.
            if (!pluginParam.getSrcResourceCode().equals(pluginParam.getDestResourceCode())) {
                sameRedis = false;
                RedisResourcePluginParam destResourcePluginParam = context.resourcePluginParam(RedisResourcePluginParam.class, pluginParam.getDestResourceCode());
                long destConnectBegin = System.currentTimeMillis();
                destRedisConnector = RedisConnectorFactory.get(destResourcePluginParam);
                long destConnectEnd = System.currentTimeMillis();

                mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getDestResourceCode());
                // 标记目标连接耗时
                mb.writeLog("连接目标端redis耗时: {}ms", destConnectEnd - destConnectBegin);
            }

            // Sync timing starts after both connections exist, so connect time is not part of the
            // progress event.
            long start = System.currentTimeMillis();

            // A null or empty importKeys skips all copying but still reports zero counts and
            // closes the connectors.
            if (CollUtil.isNotEmpty(pluginParam.getImportKeys())) {

                List<String> srcKeys = new ArrayList<>();
                List<String> destKeys = new ArrayList<>();
                // Each entry key is a source key and each value its destination key; destKeys is
                // used only for the deletion below.
                for (Map.Entry<String, String> entry : pluginParam.getImportKeys().entrySet()) {
                    srcKeys.add(entry.getKey());
                    destKeys.add(entry.getValue());
                }
                // One type lookup covers all source keys, and the loop routes each key by its
                // type. For example, {a->b string, c->d list, e->f missing} gives stringKeys [a],
                // listKeys [c] and failNum 1.
                Map<String, RedisKeyType> srcKeyTypesMap = this.srcRedisConnector.type(srcKeys);
                List<String> stringKeys = new ArrayList<>();
                List<String> listKeys = new ArrayList<>();
                for (Map.Entry<String, RedisKeyType> entry : srcKeyTypesMap.entrySet()) {
                    RedisKeyType keyType = entry.getValue();
                    String key = entry.getKey();
                    if (null == keyType || keyType == RedisKeyType.NONE) {
                        mb.writeWarnLog("源key:" + key + "不存在！");
                        // 标记失败
                        failNum += 1;
                    } else if (keyType == RedisKeyType.STRING) {
                        stringKeys.add(key);
                    } else if (keyType == RedisKeyType.LIST) {
                        listKeys.add(key);
                    } else {
                        mb.writeWarnLog("不支持的key类型:" + key + " " + keyType.getText());
                        // 标记失败
                        failNum += 1;
                    }
                }


                // Every destination key in importKeys is deleted first, including those whose
                // source key turned out to be missing or unsupported. List pushes then start from
                // an empty key. On one Redis a destination that is also a source is kept, so that
                // its value is still there to be read.
                if (this.sameRedis) {
                    // For example, with a->b and b->c, destKeys [b, c] minus the sources [a, b]
                    // leaves only c to delete, so b still holds its value when it is read as a
                    // source.
                    destKeys.removeAll(srcKeys);
                    this.srcRedisConnector.delete(destKeys);
                } else {
                    this.destRedisConnector.delete(destKeys);
                }
                // String keys are copied in one batch before any list key, and each list key then
                // gets its own KeySynchronizer.
                mGetSetKeys(pluginParam.getImportKeys(), stringKeys);
                for (String key : listKeys) {
                    String destKey = pluginParam.getImportKeys().get(key);
                    syncKey(key, destKey);
                }
            }

            long end = System.currentTimeMillis();
            // failNum gathers missing or unsupported types, a failed string batch and each failed
            // list key.
            mb.writeLogEvent("同步完成，同步成功" + successNum + "个key，同步失败" + failNum + "个key。");
            // Reports elapsed sync milliseconds, copied elements (one per string key plus each
            // list element) and UTF-8 bytes.
            mb.writeProgressEvent(end - start, totalCount, totalSize);
            try {
                // If closing the source fails, the exception is rethrown wrapped and the
                // destination close below is not reached.
                srcRedisConnector.close();
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getSrcResourceCode());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // destRedisConnector is created only when the resource codes differ.
            if (null != destRedisConnector) {
                try {
                    destRedisConnector.close();
                    mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getDestResourceCode());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            return null;
        }

        /**
         * Reads all string keys with one mget, renames each through importKeys and writes them
         * with one mset, to the destination or, on one Redis, to the source connector. Counters
         * grow only if mset succeeds: success and element counts by the number of string keys, and
         * size by the summed value bytes. On failure, failNum rises by one for the whole batch and
         * each pair is logged.
         */
        private void mGetSetKeys(Map<String, String> importKeys, List<String> stringKeys) {
            Map<String, String> values = this.srcRedisConnector.mget(stringKeys);

            Map<String, String> destValues = new HashMap<>(values.size());
            long size = 0L;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String srcKey = entry.getKey();
                String srcValue = entry.getValue();
                destValues.put(importKeys.get(srcKey), srcValue);
                // Null values add no bytes and others add their UTF-8 byte length.
                size += null == srcValue ? 0 : srcValue.getBytes(StandardCharsets.UTF_8).length;
            }
            try {
                if (this.sameRedis) {
                    this.srcRedisConnector.mset(destValues);
                } else {
                    this.destRedisConnector.mset(destValues);
                }
                successNum += stringKeys.size();
                totalCount += stringKeys.size();
                totalSize += size;
            } catch (Exception e) {
                mb.writeLogEvent(e.getMessage());
                failNum += 1;
                for (String key : stringKeys) {
                    mb.writeWarnLog(key + " --> " + importKeys.get(key) + " 同步失败.");
                }
            }

        }

        /**
         * Copies one list key with a KeySynchronizer, which uses srcRedisConnector for both ends
         * on one Redis. Any exception becomes a failure. synchronizer is read only when synced is
         * true, which happens only after it was assigned, so it is never null there.
         */
        private void syncKey(String srcKey, String destKey) {
            boolean synced;
            KeySynchronizer synchronizer = null;

            try {
                if (this.sameRedis) {
                    synchronizer = new KeySynchronizer(true, this.srcRedisConnector, this.srcRedisConnector,
                            srcKey, destKey);
                    synced = synchronizer.sync();
                } else {
                    synchronizer = new KeySynchronizer(false, this.srcRedisConnector, this.destRedisConnector,
                            srcKey, destKey);
                    synced = synchronizer.sync();
                }
            } catch (Exception e) {
                mb.writeLogEvent(e.getMessage());
                synced = false;
            }

            if (synced) {
                successNum += 1;
                // Totals are added only on success, so elements pushed before a failure or a short
                // copy are not counted.
                this.totalCount += synchronizer.getTotalCount();
                this.totalSize += synchronizer.getTotalSize();
            } else {
                // 标记失败
                failNum += 1;
                mb.writeWarnLog(srcKey + " --> " + destKey + " 同步失败.");
            }

        }


        @Override
        public PluginType type() {
            return PluginType.SYNC;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return RedisSyncPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "RedisSyncConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            return RedisSyncApiController.class;
        }
    }
}
