/*
 * Copies one Redis list from a source connector to a destination key batch by batch. It reads a
 * range from the source and pushes it to the destination until the length measured at the start
 * has been reached or a range comes back empty. Both key types are fixed to LIST, and the
 * same-Redis path runs the same loop. sync must run before the totals are read; they hold the
 * element count and the UTF-8 byte size of what was pushed.
 */
package com.callevex.plugin.redis.sync;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisKeyType;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class KeySynchronizer {
    private static final int BATCH_SIZE = 1000;
    private final boolean sameRedis;
    private final RedisConnector srcRedisConnector;
    private final RedisConnector destRedisConnector;
    private final RedisKeyType srcKeyType;
    private final RedisKeyType destKeyType;
    private final String srcKey;
    private final String destKey;
    private long totalCount;
    private long totalSize;


    public KeySynchronizer(boolean sameRedis,
                           RedisConnector srcRedisConnector,
                           RedisConnector destRedisConnector,
                           String srcKey, String destKey) {
        this.sameRedis = sameRedis;
        this.srcRedisConnector = srcRedisConnector;
        this.destRedisConnector = destRedisConnector;
        this.srcKeyType = RedisKeyType.LIST;
        this.destKeyType = srcKeyType;
        this.srcKey = srcKey;
        this.destKey = destKey;
    }

    public boolean sync() {
        if (sameRedis) {
            return sameRedisSync();
        } else {
            return crossRedisSync();
        }
    }

    private boolean sameRedisSync() {
        // 同一个redis时同样逐批读取并写入
        return crossRedisSync();
    }

    private boolean crossRedisSync() {
        long size = srcRedisConnector.length(this.srcKeyType, this.srcKey);
        long start = 0, stop = 0;
        while (stop < size) {
            // The requested end is start + BATCH_SIZE, but progress is taken from range.size()
            // below, so ranges of any length leave no gap or overlap.
            List<String> range = srcRedisConnector.range(srcKeyType, srcKey, start, start + BATCH_SIZE);
            if (CollUtil.isNotEmpty(range)) {
                destRedisConnector.push(destKeyType, destKey, range);
                stop += range.size();
                // 下一批从第一个未读取的下标开始
                start = stop;
                // Null elements add no bytes and others add their UTF-8 length, so "héllo" adds 6.
                range.forEach(r -> totalSize += null == r ? 0 : r.getBytes(StandardCharsets.UTF_8).length);
            } else {
                // The source became shorter during the copy, so the copy stops short.
                break;
            }
        }
        // totalCount is recorded even when the copy stops short.
        totalCount = stop;
        // True only when exactly the measured length was copied. For example, batches of 1000,
        // 1000 and 500 against a length of 2500 give stop 2500 and true, while an early empty
        // range leaves stop below size and gives false.
        return stop == size;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
