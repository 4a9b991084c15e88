/*
 * Helpers shared by the connectors: a key-existence check that reports through a JsonResult, and a
 * SCAN loop that collects key names.
 */
package com.callevex.plugin.redis.common;

import cn.hutool.core.collection.CollUtil;

import com.callevex.common.model.JsonResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

public class RedisUtil {
    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    /**
     * Success mirrors whether the key exists, so a missing key gives success false with a message;
     * only a thrown exception yields an ERROR result carrying its message.
     */
    public static JsonResult<?> keyExists(RedisConnector connector, String key) {
        JsonResult<?> resp = new JsonResult<>();
        try {
            boolean exists = connector.has(key);
            resp.setSuccess(exists);
            resp.setMsg(key + "键" + (exists ? "" : "不") + "存在");
            return resp;
        } catch (Exception e) {
            return JsonResult.ERROR(e.getMessage());
        }
    }

    public static Set<String> listAllKeys(JedisCommands jedis) {
        return listAllKeys(jedis, false);
    }

    public static Set<String> listAllKeys(JedisCommands jedis, boolean isCluster) {
        String cursor = ScanParams.SCAN_POINTER_START;
        ScanParams scanParams = new ScanParams();
        scanParams.count(200);
        Set<String> set = new HashSet<>();
        ScanResult<String> scanResult;
        do {
            scanResult = jedis.scan(cursor, scanParams);
            cursor = scanResult.getCursor();
            List<String> list = scanResult.getResult();
            if (CollUtil.isNotEmpty(list)) {
                set.addAll(list);
            }
        } while (!scanResult.isCompleteIteration() && (!isCluster || set.size() < 100));
        return set;
    }

}
