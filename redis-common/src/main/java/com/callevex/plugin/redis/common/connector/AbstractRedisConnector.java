/*
 * Implements the connector operations on one Jedis command object, which a subclass sets in init()
 * and the constructor calls. Single-key calls go straight through that object. Batch reads,
 * writes, type lookups and deletes cast it to Jedis and send pipelined commands in chunks. Only
 * strings and lists are handled; other key types throw UnsupportedOperationException.
 */
package com.callevex.plugin.redis.common.connector;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisKeyType;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;
import com.callevex.plugin.redis.common.RedisUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.commands.JedisCommands;

/**
 * Redis连接器基类
 *
 */
public abstract class AbstractRedisConnector implements RedisConnector {

    /**
     * Set by init(). The pipelining methods require it to be a Jedis, so a subclass whose client
     * is not one overrides those methods.
     */
    protected JedisCommands commands;
    protected final RedisResourcePluginParam param;

    public AbstractRedisConnector(RedisResourcePluginParam param) {
        this.param = param;
        // init() runs before the subclass constructor body and its field initializers, so a
        // subclass field with an initializer would be reset after init() assigns it.
        init();
    }

    public abstract void init();

    @Override
    public boolean has(String key) {
        return commands.exists(key);
    }

    @Override
    public Set<String> scan() {
        return RedisUtil.listAllKeys(commands);
    }

    @Override
    public String first(RedisKeyType type, String key) {
        // For a list, the first element is the head at index 0. A missing key gives null from
        // either branch.
        if (type == RedisKeyType.LIST) {
            return commands.lindex(key, 0L);
        }
        if (type == RedisKeyType.STRING) {
            return commands.get(key);
        }
        throw new UnsupportedOperationException("不支持的操作.");
    }

    @Override
    public long length(RedisKeyType type, String key) {
        if (type == RedisKeyType.LIST) {
            return commands.llen(key);
        }
        if (type == RedisKeyType.STRING) {
            return 1L;
        }
        throw new UnsupportedOperationException("不支持的操作.");
    }

    @Override
    public Map<String, String> mget(List<String> keys) {
        Jedis jedis = (Jedis) commands;
        // Keys go out as MGET batches of 1000, each in its own pipeline, so 2500 keys take batches
        // of 1000, 1000 and 500. Missing keys map to null, and a duplicate key keeps one entry.
        int batchSize = 1000;
        List<String> batch = new ArrayList<>(batchSize);
        Map<String, String> result = new HashMap<>(keys.size());
        for (String key : keys) {
            batch.add(key);
            if (batch.size() >= batchSize) {
                pipelineMGet(jedis, batch, result);
            }
        }
        if (batch.size() > 0) {
            pipelineMGet(jedis, batch, result);
        }
        return result;
    }

    private void pipelineMGet(Jedis jedis, List<String> batch, Map<String, String> result) {
        Pipeline pipeline = jedis.pipelined();
        Response<List<String>> resp = pipeline.mget(batch.toArray(new String[0]));
        pipeline.syncAndReturnAll();
        List<String> list = resp.get();
        for (int i = 0; i < batch.size(); i++) {
            result.put(batch.get(i), list.get(i));
        }
        // Clearing the batch here lets the caller reuse the list; without it, earlier keys would
        // be sent again.
        batch.clear();
    }

    @Override
    public void mset(Map<String, String> map) {
        Jedis jedis = (Jedis) commands;
        // The batch holds keys and values alternately, so 1000 slots hold 500 pairs; 1200 entries
        // go out as 500, 500 and 200 pairs.
        int batchSize = 1000;
        List<String> batch = new ArrayList<>(batchSize);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            batch.add(entry.getKey());
            batch.add(entry.getValue());
            if (batch.size() >= batchSize) {
                pipelineMSet(jedis, batch);
            }
        }
        if (batch.size() > 0) {
            pipelineMSet(jedis, batch);
        }
    }

    private void pipelineMSet(Jedis jedis, List<String> keyValues) {
        Pipeline pipeline = jedis.pipelined();
        pipeline.mset(keyValues.toArray(new String[0]));
        pipeline.syncAndReturnAll();
        keyValues.clear();
    }

    @Override
    public List<String> range(RedisKeyType type, String key, long start, long stop) {
        if (type == RedisKeyType.LIST) {
            return commands.lrange(key, start, stop);
        }
        if (type == RedisKeyType.STRING) {
            // start and stop are ignored for a string, and a missing key yields a list holding one
            // null.
            return Collections.singletonList(commands.get(key));
        }
        throw new UnsupportedOperationException("不支持的操作.");
    }

    @Override
    public void push(RedisKeyType type, String key, List<String> list) {
        if (type == RedisKeyType.LIST) {
            Jedis jedis = (Jedis) commands;
            Pipeline pipeline = jedis.pipelined();
            // LPUSH puts each item at the head, so pushing a, b, c onto an empty key stores c, b,
            // a.
            for (String item : list) {
                pipeline.lpush(key, item);
            }
            pipeline.syncAndReturnAll();
            return;
        }
        if (type == RedisKeyType.STRING) {
            // One item is stored as is. Any other count, including zero, is stored as a bracketed
            // comma list: a and b give "[a,b]", and an empty list gives "[]".
            if (list.size() == 1) {
                commands.set(key, list.get(0));
            } else {
                StringJoiner joiner = new StringJoiner(",", "[", "]");
                list.forEach(joiner::add);
                commands.set(key, joiner.toString());
            }
            return;
        }

        throw new UnsupportedOperationException("不支持的操作.");
    }

    @Override
    public String type(String key) {
        return commands.type(key);
    }

    @Override
    public Map<String, RedisKeyType> type(List<String> keys) {
        if (CollUtil.isEmpty(keys)) {
            return Collections.emptyMap();
        }
        Jedis jedis = (Jedis) commands;
        Pipeline pipeline = jedis.pipelined();
        Map<String, Response<String>> map = new HashMap<>();
        for (String key : keys) {
            map.put(key, pipeline.type(key));
        }
        // Responses can be read only after the sync. The lenient of() turns missing keys into
        // NONE, and duplicate keys collapse into one entry.
        pipeline.syncAndReturnAll();
        Map<String, RedisKeyType> result = new HashMap<>();
        for (Map.Entry<String, Response<String>> entry : map.entrySet()) {
            result.put(entry.getKey(), RedisKeyType.of(entry.getValue().get()));
        }
        return result;
    }

    @Override
    public boolean delete(String key) {
        // True only when DEL reports exactly one removed key, so a missing key gives false.
        return commands.del(key) == 1L;
    }

    @Override
    public void delete(List<String> keys) {
        if (CollUtil.isEmpty(keys)) {
            return;
        }
        Jedis jedis = (Jedis) commands;
        Pipeline pipeline = jedis.pipelined();
        // All DEL batches of 500 share one pipeline that is synced once at the end, so 1200 keys
        // send DELs of 500, 500 and 200.
        int batchSize = 500;
        List<String> batch = new ArrayList<>(batchSize);
        for (String key : keys) {
            batch.add(key);
            if (batch.size() >= batchSize) {
                pipeline.del(batch.toArray(new String[0]));
                batch.clear();
            }
        }
        if (batch.size() > 0) {
            pipeline.del(batch.toArray(new String[0]));
            batch.clear();
        }
        pipeline.syncAndReturnAll();
    }

    @Override
    public boolean copy(String src, String dest, boolean replace) {
        return commands.copy(src, dest, replace);
    }
}
