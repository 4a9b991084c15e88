/*
 * Connects to one Redis server through a Jedis pool. init builds the pool and borrows one
 * connection into the shared commands field; close releases that connection before closing the
 * pool. isConnectionBroken reads the borrowed connection, so init must run first.
 */
package com.callevex.plugin.redis.common.connector;

import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class StandaloneRedisConnector extends AbstractRedisConnector {
    private JedisPool pool;

    public StandaloneRedisConnector(RedisResourcePluginParam param) {
        super(param);
    }

    @Override
    public void init() {
        // 连接池配置
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(RedisConnector.DEFAULT_MAX_TOTAL);
        config.setMaxIdle(RedisConnector.DEFAULT_MAX_IDLE);
        config.setMinIdle(RedisConnector.DEFAULT_MIN_IDLE);
        // 取出连接时测试其可用性
        config.setTestOnBorrow(true);
        // Only the first entry of a list such as "a:6379,b:6380" is used, and it must be
        // host:port, or reading parts[1] throws.
        String address = param.getAddress().split(",")[0];
        String[] parts = address.split(":");
        // A blank or null password picks the constructor without authentication.
        if (StrUtil.isNotBlank(param.getPassword())) {
            pool = new JedisPool(config, parts[0], Integer.parseInt(parts[1]), RedisConnector.DEFAULT_TIMEOUT, param.getPassword());
        } else {
            pool = new JedisPool(config, parts[0], Integer.parseInt(parts[1]), RedisConnector.DEFAULT_TIMEOUT);
        }

        commands = pool.getResource();
    }

    @Override
    public void close() throws Exception {
        if (null != commands) {
            Jedis jedis = (Jedis) commands;
            //将连接返回到连接池
            jedis.close();
            // Clearing both fields lets a repeated close skip work already done.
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
        // A connection counts as broken if it has disconnected or Jedis has flagged it as broken.
        return !jedis.isConnected() || jedis.isBroken();
    }
}
