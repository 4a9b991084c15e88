package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.callevex.plugin.api.DataWriteResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Hive through the stand-in of stubs/: the resource, reading, writing, metadata and LOAD DATA.
 */
class HiveTest {

    /**
     * Connection settings of the Hive resource as JSON. They must name the same host, port,
     * database and user as the JDBC URL in sql() and rows(), or the plugins and the checks would
     * look at different tables.
     */
    static final String PARAMS = "{\"host\": \"127.0.0.1\", \"port\": 10000, \"catalog\": \"hivetest\", \"schema\": \"hivetest\", "
            + "\"username\": \"dp\", \"password\": \"dp\"}";

    /**
     * Runs the statements in order on one connection and closes it afterwards. A failing statement
     * throws and the statements after it never run.
     */
    static void sql(String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/hivetest", "dp", "dp");
             Statement statement = conn.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Returns every row of the table ordered by its first column, as formatted by TestHost.rows;
     * the assertions show '|'-joined fields with null printed as null, e.g. "3|d|null|null". The
     * table name is pasted in unquoted, so a name that needs backticks must come already quoted,
     * as in loadsDataFiles.
     */
    static List<String> rows(String table) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/hivetest", "dp", "dp");
             ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            return TestHost.rows(rs);
        }
    }

    /**
     * The first step always reads the whole events table through the hive resource in batches of
     * 100; the given steps follow, joined by commas. The files argument becomes the params of a
     * second resource named files, which the LOAD DATA writer refers to through
     * hiveServeResourceCode.
     */
    static String flow(String files, String... steps) {
        return "{\"flowCode\": \"FH\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"resources\": {\"hive\": {\"plugin\": "
                + "\"HiveResourcePlugin\", \"params\": " + PARAMS + "}, \"files\": {\"params\": " + files
                + "}}, \"steps\": [{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"hive\", \"readType\": \"FROM_TABLE\", "
                + "\"table\": \"events\", \"updateType\": \"FULL_UPDATE\", \"dataType\": \"BATCH\", \"batchNum\": 100, \"columns\": []}}, "
                + String.join(", ", steps) + "]}";
    }

    /**
     * Row 2's name holds a comma, so delimiters are put to the test. Row 3 has NULL date and
     * timestamp, so null handling is checked in every writer.
     */
    @BeforeEach
    void events() throws Exception {
        sql("DROP TABLE IF EXISTS events",
                "CREATE TABLE events (id INT, name VARCHAR(20) COMMENT 'who', dt DATE, ts TIMESTAMP) COMMENT 'event table'",
                "INSERT INTO events VALUES (1, 'a', '2024-01-01', '2024-01-01 10:00:00'), (2, 'b,c', '2024-01-02', "
                        + "'2024-01-02 10:00:00'), (3, 'd', NULL, NULL)");
    }

    @Test
    void resourceEndpoints() throws Exception {
        assertTrue(TestHost.post("/HiveResourcePlugin/testConnect", PARAMS).getBooleanValue("success"));
        // The list can hold other tables, such as those the other tests create, so events is
        // picked out by name.
        JSONArray tables = TestHost.post("/HiveResourcePlugin/getResourceMeta", "{\"param\": " + PARAMS + "}").getJSONArray("data");
        JSONObject events = tables.stream().map(JSONObject.class::cast).filter(t -> "events".equals(t.getString("tableName")))
                .findFirst().orElseThrow();
        assertEquals("event table", events.getString("comment"));
        // Four columns, matching id, name, dt and ts of the CREATE TABLE.
        assertEquals(4, events.getJSONArray("columns").size());
        JSONObject page = TestHost.post("/HiveResourcePlugin/getTableData", "{\"param\": " + PARAMS + ", \"tableName\": \"events\"}")
                .getJSONObject("data").getJSONObject("data");
        // With no pageSize all three rows come back; the next call with pageSize 2 cuts the page
        // to two.
        assertEquals(3, page.getJSONArray("rows").size());
        assertEquals(2, TestHost.post("/HiveResourcePlugin/getTableData", "{\"param\": " + PARAMS + ", \"tableName\": \"events\", "
                + "\"pageSize\": 2}").getJSONObject("data").getJSONObject("data").getJSONArray("rows").size());
        JSONObject rows = TestHost.post("/HiveResourcePlugin/previewSqlResult", "{\"param\": " + PARAMS
                + ", \"execSql\": \"select name from events where id > 1 order by id\"}").getJSONObject("data");
        // Compared as JSON text, so the key must keep the selected column name and rows the
        // query's order: ids 2 and 3 give b,c then d.
        assertEquals("[{\"name\":\"b,c\"},{\"name\":\"d\"}]", rows.getJSONArray("rows").toString());
    }

    /**
     * The reader's Hive branches give dates as dates; the writer finds the table as db.table and
     * writes timestamps as epoch milliseconds.
     */
    @Test
    void readsAndWritesThroughJdbc() throws Exception {
        // ts is BIGINT here instead of TIMESTAMP, so the check below sees the number the writer
        // makes of a source timestamp.
        sql("DROP TABLE IF EXISTS events_copy", "CREATE TABLE events_copy (id INT, name VARCHAR(20), dt DATE, ts BIGINT)");
        List<Map<DataWriteResult, java.util.concurrent.atomic.AtomicLong>> counts = TestHost.write(flow("{\"fileResourceConfig\": {}}",
                "{\"plugin\": \"JDBCWriterPlugin\", \"params\": {\"resourceCode\": \"hive\", \"table\": \"events_copy\", "
                        + "\"writeType\": \"INSERT_AND_UPDATE\", \"dataType\": \"BATCH\", \"batchNum\": 2, \"columns\": [\"id\", \"name\", \"dt\", \"ts\"]}}"));
        // TestHost.write returns one count map per writer step. All three records count as inserts
        // because events_copy starts empty.
        assertEquals(3, counts.get(0).get(DataWriteResult.INSERT).get());
        // The expected millis come from Timestamp.valueOf in the JVM's default zone. Row 2 is
        // exactly one day later, 86400000 ms, and row 3's NULLs stay null.
        long ts = java.sql.Timestamp.valueOf("2024-01-01 10:00:00").getTime();
        assertEquals(List.of("1|a|2024-01-01|" + ts, "2|b,c|2024-01-02|" + (ts + 86400000), "3|d|null|null"), rows("events_copy"));
    }

    /**
     * Every database's tables come, while the schema threads share one connection.
     */
    @Test
    void metadataReaderDescribesTables() throws Exception {
        // Six extra databases with one two-column table each, so the reader has to walk several
        // schemas. IF NOT EXISTS lets repeated runs reuse them.
        for (int i = 1; i <= 6; i++) {
            sql("CREATE SCHEMA IF NOT EXISTS md" + i, "CREATE TABLE IF NOT EXISTS md" + i + ".t" + i + " (a INT, b INT)");
        }
        // The metadata reader yields one record per column, renamed through the mapping, for
        // example schema to db and tableName to table.
        List<JSONObject> records = TestHost.read("{\"flowCode\": \"FH\", \"taskCode\": \"T1\", \"jobCode\": \"J2\", \"resources\": "
                + "{\"hive\": {\"plugin\": \"HiveResourcePlugin\", \"params\": " + PARAMS + "}}, \"steps\": [{\"plugin\": "
                + "\"DSMetadataReaderPlugin\", \"params\": {\"resourceCode\": \"hive\", \"dataType\": \"BATCH\", \"batchNum\": 10, \"columns\": ["
                + "{\"srcColumnName\": \"schema\", \"dstColumnName\": \"db\"}, {\"srcColumnName\": \"tableName\", \"dstColumnName\": \"table\"},"
                + "{\"srcColumnName\": \"tableRemark\", \"dstColumnName\": \"remark\"}, {\"srcColumnName\": \"columnName\", \"dstColumnName\": \"column\"},"
                + "{\"srcColumnName\": \"columnRemark\", \"dstColumnName\": \"comment\"}]}}]}");
        // The name column of events carries both the table comment and its own COMMENT 'who'.
        JSONObject name = records.stream().filter(r -> "events".equals(r.getString("table")) && "name".equals(r.getString("column")))
                .findFirst().orElseThrow();
        assertEquals("hivetest", name.getString("db"));
        assertEquals("event table", name.getString("remark"));
        assertEquals("who", name.getString("comment"));
        for (int i = 1; i <= 6; i++) {
            String db = "md" + i;
            String table = "t" + i;
            // Each mdN.tN must yield exactly two records, one for a and one for b; a skipped or
            // doubled schema changes the count. The db name is the assertion message, so it
            // identifies the failing schema.
            assertEquals(2, records.stream().filter(r -> db.equals(r.getString("db")) && table.equals(r.getString("table"))).count(), db);
        }
    }

    /**
     * WRITE_ONE_TIME loads once, replacing the rows with override; WRITE_BATCH loads every batchSize
     * records with override forced off, so the old row stays. Quotes, backslashes and backticks in
     * the folder and the table name reach the LOAD statement escaped.
     */
    @ParameterizedTest
    @CsvSource({"LOCAL, WRITE_ONE_TIME, RFC4180, false, 'a|b,c|d'", "FTP, WRITE_BATCH, TDF, true, 'old|a|b,c|d'",
            "SFTP, WRITE_ONE_TIME, DEFAULT, true, 'a|b,c|d'"})
    void loadsDataFiles(String type, String writeType, String delimiter, boolean deleteDataFile, String names,
                        @TempDir Path tmp) throws Exception {
        // Inside backtick quotes a backtick is doubled, so the table is really named lo`aded. The
        // old row with id 0 shows whether a load replaced the data or added to it.
        sql("DROP TABLE IF EXISTS `lo``aded`", "CREATE TABLE `lo``aded` (id INT, name VARCHAR(20), dt DATE, ts TIMESTAMP)",
                "INSERT INTO `lo``aded` VALUES (0, 'old', NULL, NULL)");
        // For LOCAL, the folder name holds a single quote and a backslash to test escaping. FTP
        // and SFTP use hive-TYPE/a, placed next to FileResourcePluginTest.DIR.
        Path dir = type.equals("LOCAL") ? tmp.resolve("it's \\ here") : FileResourcePluginTest.DIR.resolveSibling("hive-" + type + "/a");
        // For remote types only the common parent is created. It is then handed to the server
        // account, so that account can create hive-TYPE/a itself; the Files.list at the end needs
        // that folder to exist.
        Files.createDirectories(type.equals("LOCAL") ? dir : dir.getParent().getParent());
        if (!type.equals("LOCAL")) {
            // waitFor makes chown finish before the flow runs; its exit code is not checked.
            new ProcessBuilder("chown", FileResourcePluginTest.USER, dir.getParent().getParent().toString()).start().waitFor();
        }
        // Backslashes are doubled because the folder goes into JSON text, where a single backslash
        // would start an escape.
        String files = FileResourcePluginTest.config(type, dir.toString().replace("\\", "\\\\"), FileResourcePluginTest.PASSWORD, "ALL", "");
        // The table is passed unquoted as lo`aded, so the writer has to quote it for the LOAD
        // statement. With batchSize 2 and three records, WRITE_BATCH loads rows 1 and 2, then row
        // 3.
        List<Map<DataWriteResult, java.util.concurrent.atomic.AtomicLong>> counts = TestHost.write(flow(files,
                "{\"plugin\": \"HiveLoadDataWriterPlugin\", \"params\": {\"resourceCode\": \"hive\", \"hiveServeResourceCode\": \"files\", "
                        + "\"table\": \"lo`aded\", \"writeType\": \"" + writeType + "\", \"batchSize\": 2, \"override\": true, "
                        + "\"fieldsDelimiter\": \"" + delimiter + "\", \"deleteDataFile\": " + deleteDataFile + "}}"));
        assertEquals(3, counts.get(0).get(DataWriteResult.INSERT).get());
        List<String> rows = rows("`lo``aded`");
        // Takes the second field of each row in id order, so 'old' leads only when row 0 survived.
        assertEquals(names, String.join("|", rows.stream().map(r -> r.split("\\|")[1]).toList()));
        // Row 1 must come back with its date and timestamp intact, which holds only if the
        // delimiter and the date formats in the file match the table.
        assertEquals("1|a|2024-01-01|2024-01-01 10:00:00", rows.stream().filter(r -> r.startsWith("1|")).findFirst().orElseThrow());
        // try-with-resources closes the directory stream. The folder must be empty exactly when
        // deleteDataFile is set.
        try (var left = Files.list(dir)) {
            assertEquals(!deleteDataFile, left.findAny().isPresent());
        }
    }

    /**
     * A DATE of MariaDB, which the writer writes with a time, loads as its date.
     */
    @Test
    void loadsDatesWrittenWithTheirTime(@TempDir Path tmp) throws Exception {
        Databases.MYSQL.table("hv_src", "id INT, dt DATE");
        Databases.MYSQL.execute("INSERT INTO hv_src VALUES (1, '2024-03-01'), (2, NULL)");
        // The target column dt is DATE, while the data file may hold the date with a time part.
        sql("DROP TABLE IF EXISTS dated", "CREATE TABLE dated (id INT, dt DATE)");
        String files = FileResourcePluginTest.config("LOCAL", tmp.toString(), FileResourcePluginTest.PASSWORD, "ALL", "");
        // The MySQL resource named db is spliced into resources, and the reader is redirected from
        // events to hv_src. Both replaces depend on the exact text flow() produces; if that text
        // changes, they silently match nothing.
        TestHost.write(flow(files, "{\"plugin\": \"HiveLoadDataWriterPlugin\", \"params\": {\"resourceCode\": \"hive\", "
                + "\"hiveServeResourceCode\": \"files\", \"table\": \"dated\", \"writeType\": \"WRITE_ONE_TIME\", \"override\": true, "
                + "\"fieldsDelimiter\": \"DEFAULT\"}}").replace("\"resources\": {", "\"resources\": {" + Databases.MYSQL.resource() + ", ")
                .replace("\"resourceCode\": \"hive\", \"readType\": \"FROM_TABLE\", \"table\": \"events\"",
                        "\"resourceCode\": \"db\", \"readType\": \"FROM_TABLE\", \"table\": \"hv_src\""));
        // 2024-03-01 must load as the same date without a time part, and NULL stays null.
        assertEquals(List.of("1|2024-03-01", "2|null"), rows("dated"));
    }

    /**
     * A batch whose LOAD fails is reported as errors and the next batch still loads; a file that
     * cannot be uploaded fails the step.
     */
    @Test
    void failedLoadsAreErrors(@TempDir Path tmp) throws Exception {
        // VARCHAR(1) cannot hold 'b,c'. The expected counts trace as follows: the first batch,
        // rows 1 and 2, fails as a whole and counts as two errors, even though 'a' alone would
        // fit. The second batch holds only row 3, whose 'd' loads.
        sql("DROP TABLE IF EXISTS narrow", "CREATE TABLE narrow (id INT, name VARCHAR(1), dt DATE, ts TIMESTAMP)");
        String local = FileResourcePluginTest.config("LOCAL", tmp.toString(), FileResourcePluginTest.PASSWORD, "ALL", "");
        String writer = "{\"plugin\": \"HiveLoadDataWriterPlugin\", \"params\": {\"resourceCode\": \"hive\", \"hiveServeResourceCode\": "
                + "\"files\", \"table\": \"narrow\", \"writeType\": \"WRITE_BATCH\", \"batchSize\": 2, \"fieldsDelimiter\": \"DEFAULT\"}}";
        List<Map<DataWriteResult, java.util.concurrent.atomic.AtomicLong>> counts = TestHost.write(flow(local, writer));
        // Comparing toString also pins the map's iteration order, INSERT before ERROR.
        assertEquals("{INSERT=1, ERROR=2}", counts.get(0).toString());
        assertTrue(rows("narrow").contains("3|d|null|null"));
        // An FTP folder under /proc cannot be created, so the upload fails. With WRITE_ONE_TIME
        // that failure must throw out of the run instead of being counted.
        String ftp = FileResourcePluginTest.config("FTP", "/proc/none", FileResourcePluginTest.PASSWORD, "ALL", "");
        org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
                () -> TestHost.write(flow(ftp, writer.replace("WRITE_BATCH", "WRITE_ONE_TIME"))));
    }
}
