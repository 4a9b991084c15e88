/*
 * Integration tests of the TDengine resource, reader, writer, sync and metadata-reader plugins on
 * port 6041. Before each test, tables resets tdsrc to a meters table whose COMMENT marks it as a
 * super table, plus a d-1 table of three rows. sql runs statements through the TAOS-RS JDBC URL to
 * seed and check data, returning rows in the TestHost.rows format. flow declares two resources, td
 * on tdsrc over REST and td2 on tddst over JDBC, plus a minV variable that reader SQL can
 * reference.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * TDengine through the stand-in of stubs/: the resource, reader, writer, sync and metadata jobs.
 */
class TDengineTest {

    /**
     * Both protocols share host and port; only protocolType changes, and catalog and schema both
     * name the database.
     */
    static String params(String db, String protocol) {
        return "{\"host\": \"127.0.0.1\", \"port\": 6041, \"catalog\": \"" + db + "\", \"schema\": \"" + db + "\", "
                + "\"username\": \"root\", \"password\": \"taosdata\", \"protocolType\": \"" + protocol + "\"}";
    }

    /**
     * Only statements that return a result set add rows; DDL and inserts contribute nothing. The
     * URL selects the database, so unqualified table names resolve there.
     */
    static List<String> sql(String db, String... statements) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:TAOS-RS://127.0.0.1:6041/" + db + "?user=root&password=taosdata");
             Statement statement = conn.createStatement()) {
            for (String sql : statements) {
                if (statement.execute(sql)) {
                    try (ResultSet rs = statement.getResultSet()) {
                        rows.addAll(TestHost.rows(rs));
                    }
                }
            }
        }
        return rows;
    }

    static String flow(String steps) {
        // minV is 220, so ${minV} in reader SQL selects voltages above 220.
        return "{\"flowCode\": \"FT\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"variables\": {\"minV\": \"220\"}, \"resources\": {"
                + "\"td\": {\"plugin\": \"TDEngineResourcePlugin\", \"params\": " + params("tdsrc", "REST") + "}, "
                + "\"td2\": {\"plugin\": \"TDEngineResourcePlugin\", \"params\": " + params("tddst", "JDBC") + "}}, \"steps\": [" + steps + "]}";
    }

    @BeforeEach
    void tables() throws Exception {
        // d-1 needs backticks because of the hyphen. The column COMMENT 'TAG' marks location as a
        // tag, and later tests expect that remark back.
        sql("tdsrc", "DROP TABLE IF EXISTS meters", "DROP TABLE IF EXISTS `d-1`", "DROP TABLE IF EXISTS w1",
                "CREATE TABLE meters (ts TIMESTAMP(3), current DOUBLE, location VARCHAR(20) COMMENT 'TAG') COMMENT 'STABLE'",
                "CREATE TABLE `d-1` (ts TIMESTAMP(3), current DOUBLE, voltage INT, location VARCHAR(20) COMMENT 'TAG')",
                "INSERT INTO `d-1` VALUES ('2024-01-01 10:00:00', 10.5, 220, 'sf'), ('2024-01-01 10:00:01', 11.5, 221, 'sf'), "
                        + "('2024-01-01 10:00:02', 12.5, 222, 'sf')");
    }

    @ParameterizedTest
    @CsvSource({"REST", "JDBC"})
    void resourceEndpoints(String protocol) throws Exception {
        String params = params("tdsrc", protocol);
        assertTrue(TestHost.post("/TDEngineResourcePlugin/testConnect", params).getString("msg").contains("tdsrc"));
        JSONArray tables = TestHost.post("/TDEngineResourcePlugin/getResourceMeta", "{\"param\": " + params + "}").getJSONArray("data");
        // Tables are listed in creation order, meters before d-1.
        assertEquals("meters", tables.getJSONObject(0).getString("tableName"));
        assertEquals("d-1", tables.getJSONObject(1).getString("tableName"));
        // The fourth column, location, carries the TAG comment.
        assertEquals("TAG", tables.getJSONObject(1).getJSONArray("columns").getJSONObject(3).getString("comment"));
        JSONObject page = TestHost.post("/TDEngineResourcePlugin/getTableData", "{\"param\": " + params
                + ", \"tableName\": \"d-1\", \"page\": 1, \"pageSize\": 2}").getJSONObject("data");
        // Page 1 of size 2 yields one row out of three, so pages count from 0 and page 1 holds
        // only the third row.
        assertEquals(3, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("rows").size());
        // A table name containing a backtick gets a response with no success field at all.
        assertNull(TestHost.post("/TDEngineResourcePlugin/getTableData", "{\"param\": " + params
                + ", \"tableName\": \"d`1\"}").get("success"));
        JSONObject rows = TestHost.post("/TDEngineResourcePlugin/previewSqlResult", "{\"param\": " + params
                + ", \"execSql\": \"select voltage from `d-1` where voltage > 220\"}").getJSONObject("data");
        // Unlike reader records, the preview keeps voltage as a number.
        assertEquals("[{\"voltage\":221},{\"voltage\":222}]", rows.getJSONArray("rows").toString());
        JSONObject denied = TestHost.post("/TDEngineResourcePlugin/testConnect", params.replace("taosdata", "wrong"));
        assertFalse(denied.getBooleanValue("success"));
        // Rejected credentials must come back as a failure whose message mentions the password.
        assertTrue(denied.getString("msg").contains("password"), denied.getString("msg"));
    }

    @Test
    void readerSelectsColumnsAndSubstitutesVariables() throws Exception {
        List<JSONObject> records = TestHost.read(flow("{\"plugin\": \"TDEngineReaderPlugin\", \"params\": {\"resourceCode\": \"td\", "
                + "\"readType\": \"FROM_TABLE\", \"table\": \"d-1\", \"dataType\": \"STREAM\", \"batchNum\": 10, \"columns\": ["
                + "{\"srcColumnName\": \"ts\"}, {\"srcColumnName\": \"current\"}]}}"));
        // Only the listed columns arrive, each as a string, and a whole-second timestamp prints
        // without a fraction.
        assertEquals("{\"ts\":\"2024-01-01 10:00:00\",\"current\":\"10.5\"}", records.get(0).toString());
        List<JSONObject> bySql = TestHost.read(flow("{\"plugin\": \"TDEngineReaderPlugin\", \"params\": {\"resourceCode\": \"td\", "
                + "\"readType\": \"FROM_SQL\", \"sql\": \"select voltage from `d-1` where voltage > ${minV}\", \"dataType\": \"BATCH\", "
                + "\"batchNum\": 10, \"columns\": []}}"));
        // ${minV} becomes 220 before the query runs, so only 221 and 222 match.
        assertEquals(List.of("221", "222"), bySql.stream().map(r -> r.getString("voltage")).toList());
    }

    /**
     * Items map to target names (others dropped); text reaches BIGINT and INT columns as numbers
     * (unparsable as null) and timestamp columns from ISO, JDBC and epoch-millisecond text.
     */
    @ParameterizedTest
    @CsvSource({"STREAM", "BATCH"})
    void writerConvertsText(String dataType) throws Exception {
        sql("tdsrc", "DROP TABLE IF EXISTS w1", "CREATE TABLE w1 (ts TIMESTAMP(3), big BIGINT, small INT, note VARCHAR(10))");
        Databases.MYSQL.table("td_src", "t VARCHAR(40), b VARCHAR(10), s VARCHAR(10), extra VARCHAR(10)");
        // The three rows carry ISO-with-offset, JDBC-style and epoch-millisecond timestamps. b
        // 'abc' and s 'z' are not numbers.
        Databases.MYSQL.execute("INSERT INTO td_src VALUES (?, '1', '2', 'x'), (?, 'abc', '3', 'y'), (?, '4', 'z', 'z')",
                "2024-01-02T10:00:00.123+00:00", "2024-01-02 10:00:01.5", "1704189602000");
        // extra has no mapping and is dropped, and note receives nothing, so it stays null.
        TestHost.write("{\"flowCode\": \"FT\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"resources\": {\"td\": {\"plugin\": "
                + "\"TDEngineResourcePlugin\", \"params\": " + params("tdsrc", "REST") + "}, " + Databases.MYSQL.resource() + "}, \"steps\": [{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"db\", \"readType\": \"FROM_TABLE\", "
                + "\"table\": \"td_src\", \"updateType\": \"FULL_UPDATE\", \"dataType\": \"BATCH\", \"batchNum\": 10, \"columns\": []}}, "
                + "{\"plugin\": \"TDEngineWriterPlugin\", \"params\": {\"resourceCode\": \"td\", \"table\": \"w1\", \"dataType\": \""
                + dataType + "\", \"batchNum\": 10, \"columns\": {\"t\": \"ts\", \"b\": \"big\", \"s\": \"small\"}}}]}");
        // 'abc' becomes null in big and 'z' becomes null in small. The epoch value lands as a
        // whole second.
        assertEquals(List.of("2024-01-02 10:00:00.123|1|2|null", "2024-01-02 10:00:01.5|null|3|null", "2024-01-02 10:00:02|4|null|null"),
                sql("tdsrc", "SELECT * FROM w1 ORDER BY ts"));
        // A null text item, as a CLOB gives, reaches a timestamp column as null.
        Databases.ORACLE.table("td_clob", "t CLOB, b VARCHAR(10)");
        // The null goes to ts through the CLOB column, and b holds 5.
        Databases.ORACLE.execute("INSERT INTO td_clob VALUES (NULL, '5')");
        TestHost.write("{\"flowCode\": \"FT\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"resources\": {\"td\": {\"plugin\": "
                + "\"TDEngineResourcePlugin\", \"params\": " + params("tdsrc", "REST") + "}, " + Databases.ORACLE.resource() + "}, \"steps\": [{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"db\", \"readType\": \"FROM_TABLE\", "
                + "\"table\": \"td_clob\", \"updateType\": \"FULL_UPDATE\", \"dataType\": \"BATCH\", \"batchNum\": 10, \"columns\": []}}, "
                + "{\"plugin\": \"TDEngineWriterPlugin\", \"params\": {\"resourceCode\": \"td\", \"table\": \"w1\", \"dataType\": \""
                + dataType + "\", \"batchNum\": 10, \"columns\": {\"t\": \"ts\", \"b\": \"big\"}}}]}");
        // The row with a null timestamp is expected first in ts order, with big parsed as 5.
        assertEquals("null|5|null|null", sql("tdsrc", "SELECT * FROM w1 ORDER BY ts").get(0));
    }

    /**
     * Each operator filters on the timestamp column; without a column, operator or left operand
     * every row is copied. Tag columns stay behind, and a missing table fails alone.
     */
    @ParameterizedTest
    @CsvSource({"LT, '2024-01-01 10:00:01', '', 10.5", "GT, '2024-01-01 10:00:01', '', 12.5",
            "LTE, '2024-01-01 10:00:01', '', 10.5|11.5", "GTE, '2024-01-01 10:00:01', '', 11.5|12.5",
            "BETWEEN, '2024-01-01 10:00:00', '2024-01-01 10:00:01', 10.5|11.5", "EQ, '2024-01-01 10:00:02', '', 12.5",
            "GT, '', '', 10.5|11.5|12.5"})
    void syncCopiesFilteredRows(String operator, String left, String right, String currents) throws Exception {
        // c1 has no location column, so copying d-1 depends on its tag column being left behind.
        sql("tddst", "DROP TABLE IF EXISTS c1", "CREATE TABLE c1 (ts TIMESTAMP(3), current DOUBLE, voltage INT)");
        // missing also maps to c1, and its failure must not prevent d-1's rows from being copied.
        TestHost.run(flow("{\"plugin\": \"TDEngineSyncPlugin\", \"params\": {\"srcResourceCode\": \"td\", \"destResourceCode\": \"td2\", "
                + "\"importTables\": {\"d-1\": \"c1\", \"missing\": \"c1\"}, \"timestampColumn\": \"ts\", \"operator\": \"" + operator
                + "\", \"leftOperand\": \"" + left + "\", \"rightOperand\": \"" + right + "\"}}"));
        // Example: LT with the second row's timestamp keeps only 10.5, BETWEEN includes both ends,
        // and an empty left operand copies all three rows.
        assertEquals(currents, String.join("|", sql("tddst", "SELECT current FROM c1 ORDER BY ts")));
    }

    /**
     * With collectAllDB, each other database's tables come from that database.
     */
    @Test
    void metadataReaderListsColumnsWithTags() throws Exception {
        // The column list renames the metadata fields to table, column, remark and db.
        String step = "{\"plugin\": \"DSMetadataReaderPlugin\", \"params\": {\"resourceCode\": \"td\", "
                + "\"dataType\": \"BATCH\", \"batchNum\": 10, \"columns\": [{\"srcColumnName\": \"tableName\", \"dstColumnName\": \"table\"}, "
                + "{\"srcColumnName\": \"columnName\", \"dstColumnName\": \"column\"}, {\"srcColumnName\": \"columnRemark\", \"dstColumnName\": \"remark\"}, "
                + "{\"srcColumnName\": \"catalog\", \"dstColumnName\": \"db\"}]}}";
        List<JSONObject> records = TestHost.read(flow(step));
        // Seven columns, table by table in creation order, with tag columns included.
        assertEquals(List.of("meters.ts", "meters.current", "meters.location", "d-1.ts", "d-1.current", "d-1.voltage", "d-1.location"),
                records.stream().map(r -> r.getString("table") + "." + r.getString("column")).toList());
        // Index 2 is meters.location, the tag column.
        assertEquals("TAG", records.get(2).getString("remark"));

        // Adds a super table with a tag and a plain table to tddst so the collectAllDB run has a
        // second database to list.
        sql("tddst", "DROP TABLE IF EXISTS m2", "DROP TABLE IF EXISTS d2",
                "CREATE TABLE m2 (ts TIMESTAMP(3), site VARCHAR(20) COMMENT 'TAG') COMMENT 'STABLE'", "CREATE TABLE d2 (ts TIMESTAMP(3))");
        // collectAllDB is inserted by text replacement just before dataType.
        List<String> all = TestHost.read(flow(step.replace("\"dataType\"", "\"collectAllDB\": true, \"dataType\""))).stream()
                .map(r -> r.getString("db") + "." + r.getString("table") + "." + r.getString("column") + "." + r.getString("remark")).toList();
        // A column without a comment has a null remark, which string concatenation renders as
        // null.
        assertTrue(all.containsAll(List.of("tdsrc.meters.location.TAG", "tddst.m2.ts.null", "tddst.m2.site.TAG", "tddst.d2.ts.null")), all.toString());
    }
}
