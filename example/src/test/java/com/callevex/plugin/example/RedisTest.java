/*
 * Integration tests of the Redis reader, writer and sync plugins, each run against every Server
 * constant or a listed pair of them, plus the sync plugin's Excel endpoint. Each test prepares
 * keys with a direct Jedis client from Server.client, runs a flow through TestHost, then checks
 * the data with a new client. Server.resource produces the resource entry that the flows reference
 * by code. fill builds the shared list whose shape the reader and writer counts depend on.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.UnifiedJedis;

/**
 * The Redis reader, writer and sync on the standalone server, the sentinel's master and the cluster
 * of scripts/services.sh, and the Excel parsing endpoint.
 */
class RedisTest {

    /**
     * Each constant carries the address handed to the plugin, overridable by a system property.
     * For SENTINEL this is the sentinel's own address, not a data node.
     */
    enum Server {
        STANDALONE(System.getProperty("redis.standalone", "127.0.0.1:6379")),
        SENTINEL(System.getProperty("redis.sentinel", "127.0.0.1:26379")),
        CLUSTER(System.getProperty("redis.cluster", "127.0.0.1:7001"));

        final String address;

        Server(String address) {
            this.address = address;
        }

        /** A client of the server itself (for the sentinel, of the master it watches). */
        UnifiedJedis client() {
            // A new client is built on every call, and callers close it with try-with-resources.
            return switch (this) {
                case STANDALONE -> new JedisPooled(HostAndPort.from(address));
                // The test writes to the master directly, at the address from redis.master, while
                // the plugin is expected to reach that same master through the sentinel.
                case SENTINEL -> new JedisPooled(HostAndPort.from(System.getProperty("redis.master", "127.0.0.1:6380")));
                case CLUSTER -> new JedisCluster(HostAndPort.from(address));
            };
        }

        /** The resource, whose empty password means none. */
        String resource(String code) {
            // serverType is the constant's name, so the plugin receives STANDALONE, SENTINEL or
            // CLUSTER.
            return "\"" + code + "\": {\"params\": {\"serverType\": \"" + name() + "\", \"address\": \"" + address
                    + "\", \"password\": \"\"}}";
        }
    }

    static String flow(String resources, String... steps) {
        return "{\"flowCode\": \"FR\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"resources\": {" + resources + "}, \"steps\": ["
                + String.join(", ", steps) + "]}";
    }

    static String reader(String key, String jsonPath) {
        return "{\"plugin\": \"RedisReaderPlugin\", \"params\": {\"resourceCode\": \"r\", \"key\": \"" + key + "\", \"jsonPath\": \""
                + jsonPath + "\"}}";
    }

    /** A list of 600 JSON objects, then a JSON array of two and a plain text entry. */
    static void fill(UnifiedJedis redis, String key) {
        // Deleting first makes rpush build the list from empty rather than append to a previous
        // run.
        redis.del(key);
        List<String> entries = new ArrayList<>();
        for (int i = 1; i <= 600; i++) {
            entries.add("{\"id\": " + i + ", \"inner\": {\"n\": \"n" + i + "\"}}");
        }
        entries.add("[{\"id\": 1001}, {\"id\": 1002}]");
        entries.add("plain");
        // A single rpush keeps all 602 entries in order: objects 1 to 600, then the array, then
        // the plain text.
        redis.rpush(key, entries.toArray(new String[0]));
    }

    @ParameterizedTest
    @EnumSource(Server.class)
    void readerGivesOneRecordPerEntry(Server server) throws Exception {
        try (UnifiedJedis redis = server.client()) {
            fill(redis, "rd:list");
            // Adds an empty array, which yields no record, and an object whose null field yields
            // no item.
            redis.rpush("rd:list", "[]", "{\"id\": 9, \"gone\": null}");
            redis.set("rd:str", "{\"a\": 1}");
            redis.del("rd:set");
            redis.del("rd:none");
            redis.sadd("rd:set", "x");
        }
        List<JSONObject> records = TestHost.read(flow(server.resource("r"), reader("rd:list", "")));
        // 600 objects, plus 2 from the array, 1 for plain and 1 for the last object, gives 604.
        // The empty array adds none.
        assertEquals(604, records.size());
        // A nested object becomes its compact JSON text as one string item.
        assertEquals("{\"id\":\"1\",\"inner\":\"{\\\"n\\\":\\\"n1\\\"}\"}", records.get(0).toString());
        // Index 500 is entry 501, which checks records past the first 500.
        assertEquals("501", records.get(500).getString("id"));
        // The array expands to one record per element, plain text becomes a data item, and the
        // null field is dropped.
        assertEquals(List.of("{\"id\":\"1001\"}", "{\"id\":\"1002\"}", "{\"data\":\"plain\"}", "{\"id\":\"9\"}"),
                records.subList(600, 604).stream().map(JSONObject::toString).toList());
        // With jsonPath $.inner each record is the nested object itself. Index 1 is entry 2, whose
        // n is n2.
        assertEquals("{\"n\":\"n2\"}", TestHost.read(flow(server.resource("r"), reader("rd:list", "$.inner"))).get(1).toString());
        // A STRING key yields a single record from its value.
        assertEquals(List.of("{\"a\":\"1\"}"), TestHost.read(flow(server.resource("r"), reader("rd:str", ""))).stream()
                .map(JSONObject::toString).toList());
        // A missing key fails the read, and so does a key of an unsupported type such as a set.
        // The message names the key or the type.
        assertTrue(assertThrows(Exception.class, () -> TestHost.read(flow(server.resource("r"), reader("rd:none", ""))))
                .getMessage().contains("key:rd:none 不存在"));
        assertTrue(assertThrows(Exception.class, () -> TestHost.read(flow(server.resource("r"), reader("rd:set", ""))))
                .getMessage().contains("不支持的KEY的类型:set"));
    }

    /**
     * LIST records are pushed in batches of 500 and the rest at the end, each narrowed to the
     * fields; a STRING key takes the joined value of every record.
     */
    @ParameterizedTest
    @EnumSource(Server.class)
    void writerPushesRecords(Server server) throws Exception {
        try (UnifiedJedis redis = server.client()) {
            fill(redis, "wr:src");
            redis.del("wr:list");
            // The seed entry shows that the writer appends to an existing list: 603 records plus
            // seed gives the 604 checked below.
            redis.rpush("wr:list", "seed");
            redis.set("wr:str", "old");
            redis.set("wr:one", "{\"a\": 1, \"b\": 2}");
            redis.set("wr:all", "old");
        }
        // Writes the 603 records of wr:src to a LIST key, each narrowed to id.
        TestHost.run(flow(server.resource("r"), reader("wr:src", ""), "{\"plugin\": \"RedisWriterPlugin\", \"params\": "
                + "{\"resourceCode\": \"r\", \"key\": \"wr:list\", \"fields\": [\"id\"]}}"));
        // wr:one yields one record, which replaces the old value of the STRING key wr:str.
        TestHost.run(flow(server.resource("r"), reader("wr:one", ""), "{\"plugin\": \"RedisWriterPlugin\", \"params\": "
                + "{\"resourceCode\": \"r\", \"key\": \"wr:str\"}}"));
        // To a STRING key, all 603 narrowed records are stored together as one JSON array.
        TestHost.run(flow(server.resource("r"), reader("wr:src", ""), "{\"plugin\": \"RedisWriterPlugin\", \"params\": "
                + "{\"resourceCode\": \"r\", \"key\": \"wr:all\", \"fields\": [\"id\"]}}"));
        try (UnifiedJedis redis = server.client()) {
            // 600 objects plus 2 array elements plus plain gives 603 array elements.
            assertEquals(603, com.alibaba.fastjson2.JSON.parseArray(redis.get("wr:all")).size());
            assertEquals(604, redis.llen("wr:list"));
            List<String> list = redis.lrange("wr:list", 0, -1);
            // The plain record has no id, so narrowing leaves {}.
            assertTrue(list.containsAll(List.of("{\"id\":\"1\"}", "{\"id\":\"600\"}", "{\"id\":\"1002\"}", "{}", "seed")));
            // The numbers come back as strings because they passed through the reader.
            assertEquals("{\"a\":\"1\",\"b\":\"2\"}", redis.get("wr:str"));
        }
    }

    /**
     * STRING and LIST keys reach their mapped names, destination keys emptied first (on one Redis
     * except one that is also a source, read before it is written), lists longer
     * than one 1000-entry batch whole, keys in any hash slots of a cluster; a missing source key is
     * skipped.
     */
    @ParameterizedTest
    @CsvSource({"STANDALONE, STANDALONE", "STANDALONE, SENTINEL", "CLUSTER, STANDALONE", "STANDALONE, CLUSTER"})
    void syncCopiesKeys(Server src, Server dest) throws Exception {
        try (UnifiedJedis redis = src.client()) {
            redis.del("sy:list");
            // 2500 entries exceed one 1000-entry batch, so the copy takes three batches.
            for (int i = 0; i < 2500; i++) {
                redis.rpush("sy:list", "e" + i);
            }
            redis.set("sy:str", "value");
            redis.set("sy:num", "7");
            redis.del("sy:missing");
        }
        try (UnifiedJedis redis = dest.client()) {
            // The stale entries below must vanish: the sync is expected to empty each destination
            // before writing it.
            for (String key : List.of("sy:list2", "sy:str2", "sy:none2")) {
                redis.del(key);
            }
            redis.rpush("sy:list2", "stale");
            redis.set("sy:none2", "stale");
        }
        // When source and destination are the same server, one resource serves both ends. sy:num
        // then maps onto sy:str, which is itself a source key.
        String resources = src == dest ? src.resource("a") : src.resource("a") + ", " + dest.resource("b");
        TestHost.run(flow(resources, "{\"plugin\": \"RedisSyncPlugin\", \"params\": {\"srcResourceCode\": \"a\", \"destResourceCode\": \""
                + (src == dest ? "a" : "b") + "\", \"importKeys\": {\"sy:list\": \"sy:list2\", \"sy:str\": \"sy:str2\", \"sy:num\": \"sy:str\", "
                + "\"sy:missing\": \"sy:none2\"}}}"));
        try (UnifiedJedis redis = dest.client()) {
            assertEquals(2500, redis.llen("sy:list2"));
            // Without the emptying, the list would hold 2501 entries and still contain stale.
            assertFalse(redis.lrange("sy:list2", 0, -1).contains("stale"));
            assertEquals("value", redis.get("sy:str2"));
            // On a single server this passes together with the sy:str2 check above only if sy:str
            // was read before it was overwritten.
            assertEquals("7", redis.get("sy:str"));
            // sy:missing does not exist, so nothing is written for it and its stale destination
            // stays deleted.
            assertFalse(redis.exists("sy:none2"));
        }
    }

    static byte[] workbook(Workbook workbook) throws Exception {
        Sheet sheet = workbook.createSheet();
        // The second row gets no value cell, and the endpoint is expected to drop it.
        String[][] cells = {{"k1", "v1"}, {"k2", null}, {"k3", "v3"}};
        for (int r = 0; r < cells.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < 2; c++) {
                if (cells[r][c] != null) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        return out.toByteArray();
    }

    @Test
    void parseExcelGivesPairs() throws Exception {
        // Both the xlsx and the xls workbook are uploaded under a .xlsx name, so the endpoint must
        // handle both formats from the content.
        for (byte[] file : List.of(workbook(new XSSFWorkbook()), workbook(new HSSFWorkbook()))) {
            JSONObject result = TestHost.upload("/RedisSyncPlugin/parseExcel", "keys.xlsx", file);
            assertEquals("[[\"k1\",\"v1\"],[\"k3\",\"v3\"]]", result.getJSONArray("data").toString());
        }
        // A .txt name must be rejected.
        assertFalse(TestHost.upload("/RedisSyncPlugin/parseExcel", "keys.txt", "k1,v1".getBytes()).getBooleanValue("success"));
    }
}
