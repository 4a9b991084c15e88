/*
 * Picks the connector implementation for the configured server type. Each call builds a new
 * connector that connects in its constructor, so the caller owns it and must close it.
 */
package com.callevex.plugin.redis.common;

import com.callevex.plugin.redis.common.connector.ClusterRedisConnector;
import com.callevex.plugin.redis.common.connector.SentinelRedisConnector;
import com.callevex.plugin.redis.common.connector.StandaloneRedisConnector;

public class RedisConnectorFactory {

    public static RedisConnector get(RedisResourcePluginParam param) {
        switch (param.getServerType()) {
            case STANDALONE:
                return new StandaloneRedisConnector(param);
            case SENTINEL:
                return new SentinelRedisConnector(param);
            case CLUSTER:
                return new ClusterRedisConnector(param);
            default:
                // A null server type never gets here: the switch throws a NullPointerException
                // first.
                throw new UnsupportedOperationException("不支持的redis类型：" + param.getServerType());
        }
    }
}
