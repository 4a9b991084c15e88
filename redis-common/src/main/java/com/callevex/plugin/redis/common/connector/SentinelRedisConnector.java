/*
 * Connects through sentinels to the master they monitor under the name DATA_EXCHANGE_REDIS_MASTER.
 * init() borrows one Jedis from the resulting pool, and every inherited operation uses it until
 * close() returns it and shuts the pool.
 */
package com.callevex.plugin.redis.common.connector;

import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

/**
 * 主从 哨兵模式实现
 *
 */
public class SentinelRedisConnector extends AbstractRedisConnector {

    private JedisSentinelPool pool;

    public SentinelRedisConnector(RedisResourcePluginParam param) {
        super(param);
    }


    @Override
    public void init() {
        String address = param.getAddress();
        String[] parts = address.split(",");
        // Each comma-separated entry is a sentinel host:port, and the set drops duplicates.
        Set<String> sentinels = new HashSet<>(Arrays.asList(parts));
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(RedisConnector.DEFAULT_MAX_TOTAL);
        config.setMaxIdle(RedisConnector.DEFAULT_MAX_IDLE);
        config.setMinIdle(RedisConnector.DEFAULT_MIN_IDLE);
        // Each borrow validates the connection first, which covers the single borrow made below.
        config.setTestOnBorrow(true);
        if (StrUtil.isNotBlank(param.getPassword())) {
            pool = new JedisSentinelPool("DATA_EXCHANGE_REDIS_MASTER", sentinels, config, RedisConnector.DEFAULT_TIMEOUT, param.getPassword());
        } else {
            pool = new JedisSentinelPool("DATA_EXCHANGE_REDIS_MASTER", sentinels, config, RedisConnector.DEFAULT_TIMEOUT);
        }
        // Only this one connection is borrowed, so every call on the connector shares a single
        // connection.
        commands = pool.getResource();
    }

    @Override
    public void close() throws Exception {
        // The borrowed Jedis is closed before the pool, which hands it back to the pool first.
        if (null != commands) {
            Jedis jedis = (Jedis) commands;
            jedis.close();
            commands = null;
        }
        if (null != pool) {
            pool.close();
            pool = null;
        }
    }

    @Override
    public boolean isConnectionBroken() {
        Jedis jedis = (Jedis) commands;
        return !jedis.isConnected() || jedis.isBroken();
    }
}
