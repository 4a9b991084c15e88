/*
 * Runs the connector operations against a Redis cluster through a JedisCluster client, which also
 * serves the inherited single-key calls. Multi-key operations become per-key commands. push and
 * the batch type lookup route requests themselves: they read the slot-to-master map with CLUSTER
 * SLOTS from one node, hash each key to its slot, and talk to the owning node over a borrowed
 * connection. If a failure there leaves that connection unusable, a flag is set that
 * isConnectionBroken reports.
 */
package com.callevex.plugin.redis.common.connector;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisKeyType;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;
import com.callevex.plugin.redis.common.RedisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * Redis集群连接器实现.
 */
public class ClusterRedisConnector extends AbstractRedisConnector {
    private static final Logger log = LoggerFactory.getLogger(ClusterRedisConnector.class);

    /**
     * The same object as commands, kept typed for cluster-only calls such as getClusterNodes.
     */
    private JedisCluster jedisCluster;
    /**
     * Volatile so a reader on another thread sees the latest outcome. push clears it on success;
     * push or the batch type lookup sets it when a failure leaves the connection broken or
     * disconnected.
     */
    private volatile boolean connectionBroken;

    public ClusterRedisConnector(RedisResourcePluginParam param) {
        super(param);
    }

    /**
     * Each comma-separated entry must be "host:port". A missing colon or a non-numeric port
     * throws, and the connector is never built. In this JedisCluster constructor the fourth int is
     * the retry attempt count, so DEFAULT_MAX_TOTAL serves as the attempt count. A blank password
     * means none, as in the other connectors.
     */
    @Override
    public void init() {
        String address = param.getAddress();
        String[] parts = address.split(",");
        Set<HostAndPort> nodes = new HashSet<>();
        for (String part : parts) {
            String[] ipAndPort = part.split(":");
            nodes.add(new HostAndPort(ipAndPort[0], Integer.parseInt(ipAndPort[1])));
        }
        // Left at commons-pool2 defaults, so the DEFAULT_MIN_IDLE, DEFAULT_MAX_IDLE and
        // DEFAULT_MAX_TOTAL pool sizes do not apply to the per-node pools.
        GenericObjectPoolConfig<Connection> config = new GenericObjectPoolConfig<>();
        commands = new JedisCluster(nodes, RedisConnector.DEFAULT_TIMEOUT, RedisConnector.DEFAULT_TIMEOUT, RedisConnector.DEFAULT_MAX_TOTAL, StrUtil.blankToDefault(param.getPassword(), null), config);
        jedisCluster = (JedisCluster) commands;
    }

    /**
     * Each key is read with a GET of its own, as one command can't span keys in different slots.
     */
    @Override
    public Map<String, String> mget(List<String> keys) {
        Map<String, String> result = new HashMap<>(keys.size());
        for (String key : keys) {
            result.put(key, jedisCluster.get(key));
        }
        return result;
    }

    /**
     * Each key is set with a SET of its own, as one command can't span keys in different slots.
     */
    @Override
    public void mset(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            jedisCluster.set(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void push(RedisKeyType type, String key, List<String> list) {
        // Each call fetches the slot map again from the first listed node, which costs one extra
        // connection per push.
        Map<String, ConnectionPool> nodeMap = jedisCluster.getClusterNodes();
        String host = nodeMap.keySet().iterator().next();
        TreeMap<Long, String> slotMap = getSlotHostMap(param.getPassword(), host);
        int slot = JedisClusterCRC16.getSlot(key);
        // slotMap holds the start and end of each slot range, so the owning node is the floor entry
        Map.Entry<Long, String> entry = slotMap.floorEntry((long) slot);
        // The lookup relies on the host:port text built from CLUSTER SLOTS matching the client's
        // node key exactly.
        Connection connection = nodeMap.get(entry.getValue()).getResource();
        // Closing the Jedis releases the borrowed connection, on the error path as well.
        try (Jedis jedis = new Jedis(connection)) {
            if (type == RedisKeyType.LIST) {
                Pipeline pipeline = jedis.pipelined();
                for (String item : list) {
                    pipeline.lpush(key, item);
                }
                pipeline.syncAndReturnAll();
                connectionBroken = false;
                return;
            }
            if (type == RedisKeyType.STRING) {
                if (list.size() == 1) {
                    // The STRING case writes through the cluster client, which routes by slot
                    // itself. It joins values as the base class does: one item as is, otherwise
                    // "[a,b]", or "[]" for none.
                    commands.set(key, list.get(0));
                } else {
                    StringJoiner joiner = new StringJoiner(",", "[", "]");
                    list.forEach(joiner::add);
                    commands.set(key, joiner.toString());
                }
                connectionBroken = false;
                return;
            }
        } catch (Exception e) {
            // The flag is set only when the failure left this connection unusable; the exception
            // is rethrown either way.
            if (connection.isBroken() || !connection.isConnected()) {
                connectionBroken = true;
            }
            throw e;
        }

        // Reached for any type other than LIST or STRING, after the borrowed connection has been
        // released.
        throw new UnsupportedOperationException("不支持的操作.");
    }

    @Override
    public String type(String key) {
        return commands.type(key);
    }

    @Override
    public Map<String, RedisKeyType> type(List<String> keys) {
        Map<String, ConnectionPool> nodeMap = jedisCluster.getClusterNodes();
        String host = nodeMap.keySet().iterator().next();
        TreeMap<Long, String> slotMap = getSlotHostMap(param.getPassword(), host);
        // Keys are grouped by slot so each pipeline goes to one node. Keys that share a node but
        // not a slot still use separate pipelines.
        Map<Integer, List<String>> keySlotMap = new HashMap<>();
        for (String key : keys) {
            int slot = JedisClusterCRC16.getSlot(key);
            if (!keySlotMap.containsKey(slot)) {
                keySlotMap.put(slot, new ArrayList<>());
            }
            keySlotMap.get(slot).add(key);
        }
        Map<String, Response<String>> map = new HashMap<>();
        for (Map.Entry<Integer, List<String>> entry : keySlotMap.entrySet()) {
            long slot = entry.getKey();
            List<String> slotKeys = entry.getValue();
            // A range's start and end both map to its master, so floorEntry finds the owner. With
            // 0–5460 on A and 5461–10922 on B, slot 7000 floors to 5461, which is B.
            Map.Entry<Long, String> lowerEntry = slotMap.floorEntry(slot);
            Connection connection = nodeMap.get(lowerEntry.getValue()).getResource();
            try (Jedis jedis = new Jedis(connection)) {
                Pipeline pipeline = jedis.pipelined();
                for (String key : slotKeys) {
                    map.put(key, pipeline.type(key));
                }
                pipeline.syncAndReturnAll();
            } catch (Exception e) {
                if (connection.isBroken() || !connection.isConnected()) {
                    connectionBroken = true;
                }
                throw e;
            }
        }
        Map<String, RedisKeyType> result = new HashMap<>();
        for (Map.Entry<String, Response<String>> entry : map.entrySet()) {
            // Responses are read only after every pipeline has synced, and missing keys become
            // NONE. An empty key list still fetches the slot map, then returns an empty map.
            result.put(entry.getKey(), RedisKeyType.of(entry.getValue().get()));
        }
        return result;
    }

    @Override
    public boolean isConnectionBroken() {
        return connectionBroken;
    }

    @Override
    public Set<String> scan() {
        Map<String, ConnectionPool> nodeMap = jedisCluster.getClusterNodes();
        // Returns the keys of the first node, in the map's iteration order, whose scan finds any,
        // stopping near 100 because of the cluster flag. Returns null when every node is empty.
        for (Map.Entry<String, ConnectionPool> entry : nodeMap.entrySet()) {
            Connection connection = entry.getValue().getResource();
            try (Jedis jedis = new Jedis(connection)) {
                Set<String> keys = RedisUtil.listAllKeys(jedis, true);
                if (CollUtil.isNotEmpty(keys)) {
                    return keys;
                }
            }
        }
        return null;
    }

    /**
     * Maps both the first and the last slot of each range to that range's master host:port. It
     * reads CLUSTER SLOTS over a fresh client, then closes it; errors are logged and rethrown.
     */
    private TreeMap<Long, String> getSlotHostMap(String password, String host) {
        TreeMap<Long, String> tree = new TreeMap<>();
        String[] parts = host.split(":");
        JedisClientConfig config = DefaultJedisClientConfig.builder().password(StrUtil.blankToDefault(password, null)).build();
        HostAndPort anyHostAndPort = new HostAndPort(parts[0], Integer.parseInt(parts[1]));
        try {
            Jedis jedis = new Jedis(anyHostAndPort.getHost(), anyHostAndPort.getPort(), config);
            List<Object> list = jedis.clusterSlots();
            for (Object object : list) {
                List<Object> slotRange = (List<Object>) object;
                // Each CLUSTER SLOTS entry holds the start slot, the end slot, then the master as
                // host bytes and port, followed by any replicas.
                List<Object> master = (List<Object>) slotRange.get(2);
                String hostAndPort = new String((byte[]) master.get(0)) + ":" + master.get(1);
                tree.put((Long) slotRange.get(0), hostAndPort);
                tree.put((Long) slotRange.get(1), hostAndPort);
            }
            jedis.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        return tree;
    }

    /**
     * Each key is deleted with a DEL of its own, as one command can't span keys in different slots.
     */
    @Override
    public void delete(List<String> keys) {
        for (String key : keys) {
            jedisCluster.del(key);
        }
    }

    @Override
    public void close() throws Exception {
        // Clearing the field makes a second close a no-op.
        if (null != jedisCluster) {
            jedisCluster.close();
            jedisCluster = null;
        }
    }
}
