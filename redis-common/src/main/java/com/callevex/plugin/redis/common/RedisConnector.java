package com.callevex.plugin.redis.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis连接器接口
 *
 */
public interface RedisConnector extends AutoCloseable {
    /**
     * Pool sizes and the timeout apply to the standalone and sentinel pools; the timeout is also
     * used by the cluster client. Jedis reads timeouts as milliseconds, so 2000 is two seconds.
     */
    int DEFAULT_MIN_IDLE = 1;
    int DEFAULT_MAX_IDLE = 1;
    int DEFAULT_MAX_TOTAL = 5;
    int DEFAULT_TIMEOUT = 2000;

    boolean has(String key);

    Set<String> scan();

    String first(RedisKeyType type, String key);

    long length(RedisKeyType type, String key);

    Map<String, String> mget(List<String> keys);

    void mset(Map<String, String> map);

    List<String> range(RedisKeyType type, String key, long start, long stop);

    void push(RedisKeyType type, String key, List<String> list);

    String type(String key);

    Map<String, RedisKeyType> type(List<String> keys);

    boolean delete(String key);

    void delete(List<String> keys);

    boolean copy(String src, String dest, boolean replace);

    /**
     * Only STRING and LIST are handled by first, length, range and push; the implementations throw
     * UnsupportedOperationException for any other type.
     */
    default boolean supportType(RedisKeyType type) {
        return RedisKeyType.STRING == type || RedisKeyType.LIST == type;
    }

    boolean isConnectionBroken();
}
