/*
 * Tests the Kudu resource endpoints, KuduReaderPlugin with its query conditions, and
 * KuduWriterPlugin against the master named by the kudu.master property. Before each test, rows()
 * skips non-x86_64 machines, then recreates kd_items with schema() and inserts k1 to k3, where k2
 * fills only the non-nullable columns. flow() puts the Kudu resource k and the MySQL resource db
 * side by side, so steps can read from one and write to the other. reader() builds one reader
 * step. Results are checked from the records or by scanning Kudu with a separate client.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.ColumnTypeAttributes;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RowResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Kudu on the master and tablet server of scripts/services.sh (x86_64 only): resource, reader and
 * writer.
 */
class KuduTest {

    static final String MASTER = System.getProperty("kudu.master", "127.0.0.1:7051");
    static final String RESOURCES = "\"k\": {\"params\": {\"address\": \"" + MASTER + "\"}}";

    /**
     * id is the only key column. int32_col and dbl are not nullable, so every inserted row must
     * set them. amount is DECIMAL with precision 10 and scale 2.
     */
    static Schema schema() {
        return new Schema(List.of(
                new ColumnSchema.ColumnSchemaBuilder("id", Type.STRING).key(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("int32_col", Type.INT32).comment("an int").build(),
                new ColumnSchema.ColumnSchemaBuilder("big", Type.INT64).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("flag", Type.BOOL).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("dbl", Type.DOUBLE).build(),
                new ColumnSchema.ColumnSchemaBuilder("amount", Type.DECIMAL).nullable(true)
                        .typeAttributes(new ColumnTypeAttributes.ColumnTypeAttributesBuilder().precision(10).scale(2).build()).build(),
                new ColumnSchema.ColumnSchemaBuilder("bin", Type.BINARY).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("ts", Type.UNIXTIME_MICROS).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("day", Type.DATE).nullable(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("city", Type.STRING).nullable(true).build()));
    }

    /**
     * Drops any existing table, then creates it with two hash partitions on id and a single
     * replica.
     */
    static KuduTable table(KuduClient client, String name) throws Exception {
        if (client.tableExists(name)) {
            client.deleteTable(name);
        }
        return client.createTable(name, schema(), new CreateTableOptions().addHashPartitions(List.of("id"), 2).setNumReplicas(1));
    }

    @BeforeEach
    void rows() throws Exception {
        // assumeTrue skips the test instead of failing it.
        assumeTrue("x86_64".equals(System.getProperty("os.arch")) || "amd64".equals(System.getProperty("os.arch")),
                "kudu-binary has no build for this machine");
        try (KuduClient client = new KuduClient.KuduClientBuilder(MASTER).build()) {
            KuduTable table = table(client, "kd_items");
            KuduSession session = client.newSession();
            for (int i = 1; i <= 3; i++) {
                Insert insert = table.newInsert();
                PartialRow row = insert.getRow();
                row.addString("id", "k" + i);
                row.addInt("int32_col", i * 10);
                row.addDouble("dbl", i + 0.5);
                // k2 leaves every nullable column unset, so they hold null; the reader tests
                // expect those keys to be missing from its record.
                if (i != 2) {
                    row.addLong("big", i * 1000L);
                    row.addBoolean("flag", i % 2 == 1);
                    row.addDecimal("amount", new BigDecimal(i + ".25"));
                    row.addBinary("bin", ("b" + i).getBytes());
                    // The "2024-01-0" + i pattern gives valid dates only for single-digit i, here
                    // 1 to 3.
                    row.addTimestamp("ts", Timestamp.valueOf("2024-01-0" + i + " 10:00:00"));
                    row.addDate("day", Date.valueOf("2024-01-0" + i));
                    row.addString("city", i == 1 ? "nowhere" : "somewhere");
                }
                session.apply(insert);
            }
            // Closes the session before the client's try block ends.
            session.close();
        }
    }

    static String flow(String... steps) {
        return "{\"flowCode\": \"FK\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"resources\": {" + RESOURCES + ", "
                + Databases.MYSQL.resource() + "}, \"steps\": [" + String.join(", ", steps) + "]}";
    }

    static String reader(String table, String condition, String columns) {
        return "{\"plugin\": \"KuduReaderPlugin\", \"params\": {\"resourceCode\": \"k\", \"tableName\": \"" + table
                + "\", \"queryCondition\": \"" + condition + "\", \"columns\": [" + columns + "]}}";
    }

    @Test
    void resourceEndpoints() throws Exception {
        String param = "{\"address\": \"" + MASTER + "\"}";
        JSONObject connect = TestHost.post("/KuduResourcePlugin/testConnect", param);
        assertTrue(connect.getBooleanValue("success"));
        // The success message must report the table count as digits.
        assertTrue(connect.getString("msg").matches("Kudu测试连接成功，共查询到\\d+张表。"));
        // A blank address must fail.
        assertFalse(TestHost.post("/KuduResourcePlugin/testConnect", "{\"address\": \" \"}").getBooleanValue("success"));
        JSONArray tables = TestHost.post("/KuduResourcePlugin/getResourceMeta", "{\"param\": " + param + "}").getJSONArray("data");
        String meta = tables.toString();
        assertTrue(meta.contains("kd_items") && meta.contains("int32_col") && meta.contains("an int"), meta);
        JSONObject page = TestHost.post("/KuduResourcePlugin/getTableData", "{\"param\": " + param + ", \"tableName\": \"kd_items\"}")
                .getJSONObject("data").getJSONObject("data");
        assertEquals(3, page.getJSONArray("rows").size());
        // A missing table comes back as an error text in the response body, not as an exception.
        assertTrue(TestHost.post("/KuduResourcePlugin/getTableData", "{\"param\": " + param + ", \"tableName\": \"nope\"}")
                .toString().contains("table[nope]不存在"));
    }

    @Test
    void readerTypesAndProjectsRows() throws Exception {
        // An empty column list returns every column.
        List<JSONObject> records = TestHost.read(flow(reader("kd_items", "id = k1", "")));
        // Values arrive as strings except the BOOL. bin is the quoted text of its bytes, ts is at
        // whole seconds, and day is a plain date.
        assertEquals("{\"id\":\"k1\",\"int32_col\":\"10\",\"big\":\"1000\",\"flag\":true,\"dbl\":\"1.5\",\"amount\":\"1.25\","
                + "\"bin\":\"\\\"b1\\\"\",\"ts\":\"2024-01-01 10:00:00\",\"day\":\"2024-01-01\",\"city\":\"nowhere\"}", records.get(0).toString());
        // k2's null columns are left out of the record instead of appearing as null.
        assertEquals("{\"id\":\"k2\",\"int32_col\":\"20\",\"dbl\":\"2.5\"}", TestHost.read(flow(reader("kd_items", "id = k2", ""))).get(0).toString());
        // Only the configured id and dbl columns are kept, and the row is matched by int32_col.
        assertEquals("{\"id\":\"k3\",\"dbl\":\"3.5\"}", TestHost.read(flow(reader("kd_items", "int32_col = 30",
                "{\"srcColumnName\": \"id\", \"dstColumnName\": \"id\"}, {\"srcColumnName\": \"dbl\", \"dstColumnName\": \"dbl\"}"))).get(0).toString());
        assertTrue(assertThrows(Exception.class, () -> TestHost.read(flow(reader("nope", "", "")))).getMessage().contains("Kudu表[nope]不存在"));
    }

    /**
     * Each documented form keeps the matching rows, keywords in any case and string operands
     * quoted or not; a malformed clause fails with the parser's message.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {"id = 'k2'; k2", "int32_col > 10; k2,k3", "int32_col < 20; k1", "int32_col >= 20; k2,k3",
            "int32_col <= 20; k1,k2", "big is null; k2", "big is not null; k1,k3", "id in (k1, k3); k1,k3", "int32_col in (10, 30); k1,k3",
            "int32_col between 15 and 30 AND flag = true; k3", "where ts > 2024-01-02T10:00:00 AND day < 2024-01-04; k3",
            "amount in (1.25, 3.25) and dbl >= 3.5; k3", "id IN (k1, k2); k1,k2", "id in ('k1', 'k3'); k1,k3",
            "id between 'k1' and 'k2'; k1,k2", "city = 'nowhere'; k1", "int32_col=10; 不支持的表达式:int32_col=10",
            "big is not not null; 不支持的表达式:big is not not null", "int32_col => 10; 无法识别的操作符:=>"})
    void queryConditionsKeepMatchingRows(String condition, String expected) throws Exception {
        // Projects only id, so each record maps to one id.
        String flow = flow(reader("kd_items", condition, "{\"srcColumnName\": \"id\", \"dstColumnName\": \"id\"}"));
        // An expected value of only k, digits and commas is a sorted id list. Anything else is an
        // error text that the thrown exception's message must contain.
        if (expected.matches("[k0-9,]*")) {
            List<String> ids = new ArrayList<>(TestHost.read(flow).stream().map(r -> r.getString("id")).toList());
            // Rows from the two hash partitions arrive in no fixed order, so the ids are sorted
            // before comparing.
            ids.sort(null);
            assertEquals(expected, String.join(",", ids));
        } else {
            assertTrue(assertThrows(Exception.class, () -> TestHost.read(flow)).getMessage().contains(expected));
        }
    }

    /**
     * Text becomes each column's type; only the configured columns the table has are written;
     * more than 500 rows are flushed periodically and the rest at the end.
     */
    @Test
    void writerConvertsAndInsertsRows() throws Exception {
        try (KuduClient client = new KuduClient.KuduClientBuilder(MASTER).build()) {
            table(client, "kd_copy");
        }
        // Every source column is text, so the writer must convert each value to the Kudu column
        // type. big and other are read but left out of, or absent from, the Kudu table.
        Databases.MYSQL.table("kd_src", "id VARCHAR(10), int32_col VARCHAR(10), big VARCHAR(10), flag VARCHAR(5), dbl VARCHAR(10), "
                + "amount VARCHAR(10), bin VARCHAR(10), ts VARCHAR(30), day VARCHAR(10), other VARCHAR(5)");
        StringBuilder values = new StringBuilder();
        List<Object> args = new ArrayList<>();
        // 520 rows is more than 500, so both the periodic flush and the final flush of the
        // remaining rows run.
        for (int i = 0; i < 520; i++) {
            values.append(i == 0 ? "" : ", ").append("(?, ?, '7', 'true', '1.5', '2.50', 'xy', '2024-01-05 08:00:00', '2024-01-05', 'z')");
            args.add("w" + i);
            args.add(String.valueOf(i));
        }
        // Only id and int32_col vary, bound as parameters: w0 to w519 and 0 to 519.
        Databases.MYSQL.execute("INSERT INTO kd_src VALUES " + values, args.toArray());
        String copy = flow("{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"db\", \"readType\": \"FROM_TABLE\", "
                + "\"table\": \"kd_src\", \"updateType\": \"FULL_UPDATE\", \"dataType\": \"BATCH\", \"batchNum\": 100, \"columns\": []}}",
                "{\"plugin\": \"KuduWriterPlugin\", \"params\": {\"resourceCode\": \"k\", \"table\": \"kd_copy\", \"columns\": [\"id\", "
                        + "\"int32_col\", \"flag\", \"dbl\", \"amount\", \"bin\", \"ts\", \"day\", \"other\"]}}");
        TestHost.run(copy);
        try (KuduClient client = new KuduClient.KuduClientBuilder(MASTER).build()) {
            KuduScanner scanner = client.newScannerBuilder(client.openTable("kd_copy")).build();
            int count = 0;
            RowResult w7 = null;
            while (scanner.hasMoreRows()) {
                for (RowResult row : scanner.nextRows()) {
                    count++;
                    if (row.getString("id").equals("w7")) {
                        w7 = row;
                    }
                }
            }
            // All 520 rows must arrive, none lost between flushes.
            assertEquals(520, count);
            // For w7, int32_col is 7 from i = 7. big is NULL because it is not configured, and
            // city is NULL because the source lacks it.
            assertEquals("STRING id=w7, INT32 int32_col=7, INT64 big=NULL, BOOL flag=true, DOUBLE dbl=1.5, DECIMAL amount(10, 2)=2.50, "
                    + "BINARY bin=\"xy\", UNIXTIME_MICROS ts=2024-01-05T08:00:00.000000Z, DATE day=2024-01-05, STRING city=NULL", w7.rowToString());
        }
        // The same keys again are refused by the server, which fails the step.
        assertTrue(assertThrows(Exception.class, () -> TestHost.run(copy)).getMessage().contains("Kudu写入失败"));
    }
}
