/*
 * Checks the metadata reader plugin against each database of the Databases enum. It expects one
 * record per table column, with fields renamed through the columns mapping and a default filling
 * the source field. Each run feeds a one-step flow to TestHost.read and checks the records
 * returned. A second test compares PostgreSQL's session count for the login before and after a
 * collect-all run.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DSMetadataReaderTest {

    /**
     * The reader is the flow's only step, and collectAllDB is the only param that varies. The
     * source mapping's defaultValue, crm, is what the test later expects in every record.
     */
    private static String flow(Databases db, boolean collectAllDB) {
        return "{\"flowCode\": \"FM\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", " + db.resources() + ", \"steps\": ["
                + "{\"plugin\": \"DSMetadataReaderPlugin\", \"params\": {\"resourceCode\": \"db\", \"collectAllDB\": " + collectAllDB
                + ", \"dataType\": \"BATCH\", \"batchNum\": 100, \"columns\": [{\"srcColumnName\": \"catalog\", \"dstColumnName\": \"db\"},"
                + "{\"srcColumnName\": \"schema\", \"dstColumnName\": \"schema\"}, {\"srcColumnName\": \"tableName\", \"dstColumnName\": \"table\"}, {\"srcColumnName\": \"columnName\", \"dstColumnName\": \"column\"},"
                + "{\"srcColumnName\": \"columnType\", \"dstColumnName\": \"type\"}, {\"srcColumnName\": \"pk\", \"dstColumnName\": \"pk\"},"
                + "{\"srcColumnName\": \"source\", \"dstColumnName\": \"source\", \"defaultValue\": \"crm\"}]}}]}";
    }

    @ParameterizedTest
    @EnumSource(Databases.class)
    void givesOneRecordPerColumn(Databases db) throws Exception {
        db.table("md_items", "id INT PRIMARY KEY, label VARCHAR(20)");

        List<JSONObject> records = TestHost.read(flow(db, false));
        // Filters by both table and schema because other tables of the catalog come back too; the
        // two matches are the id and label columns.
        List<JSONObject> items = records.stream().filter(r -> "md_items".equals(r.getString("table")) && db.schema.equals(r.getString("schema"))).collect(Collectors.toList());
        assertEquals(2, items.size());
        JSONObject id = items.stream().filter(r -> "id".equals(r.getString("column"))).findFirst().orElseThrow();
        assertEquals("true", id.getString("pk"));
        assertEquals("crm", id.getString("source"));
        assertEquals(db.catalog, id.getString("db"));
        // With collectAllDB false, every record's db field is the resource's catalog.
        assertTrue(records.stream().allMatch(r -> db.catalog.equals(r.getString("db"))));

        // The collect-all check below is not run for ORACLE or SQLSERVER.
        if (db == Databases.ORACLE || db == Databases.SQLSERVER) {
            return;
        }
        if (db == Databases.POSTGRESQL || db == Databases.KINGBASE) {
            // For the PostgreSQL-style servers, a table is created in the postgres database so
            // that a collect-all run yields at least one record outside demo.
            try (var conn = java.sql.DriverManager.getConnection(Databases.POSTGRESQL.url().replace("/demo", "/postgres"), Databases.USER, Databases.PASSWORD)) {
                conn.createStatement().execute("CREATE TABLE IF NOT EXISTS md_other (a INT)");
            }
        }
        assertTrue(TestHost.read(flow(db, true)).stream().anyMatch(r -> !"demo".equals(r.getString("db"))));
    }

    /** A run over every database leaves no connection of its own open. */
    @org.junit.jupiter.api.Test
    void closesItsConnections() throws Exception {
        // Counts the server's sessions for the user dp before and after a collect-all run.
        String count = "SELECT count(*) FROM pg_stat_activity WHERE usename = 'dp'";
        int before = Integer.parseInt(Databases.POSTGRESQL.query(count).get(0).get(0));
        TestHost.read(flow(Databases.POSTGRESQL, true));
        int after = Integer.MAX_VALUE;
        // Polls up to 20 times at 100 ms intervals and stops once the count is back at or below
        // the starting level, so sessions get about two seconds to close.
        for (int i = 0; i < 20 && after > before; i++) {
            Thread.sleep(100);
            after = Integer.parseInt(Databases.POSTGRESQL.query(count).get(0).get(0));
        }
        assertTrue(after <= before, before + " -> " + after);
    }
}
