/*
 * Checks JDBCWriterPlugin on several databases. One flow reads wr_src and passes each record to
 * two writer steps: wr_keyed, with a two-column primary key, and wr_nokey, with none.
 * TestHost.write returns one count map per writer step in step order, so index 0 is wr_keyed and
 * index 1 is wr_nokey. Running the same flow twice, first with INSERT_NOT_UPDATE and then with
 * INSERT_AND_UPDATE, shows how existing keys are handled.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callevex.plugin.api.DataWriteResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JdbcWriterTest {

    /**
     * batchNum 2 against three source rows makes BATCH mode write one full batch and one partial
     * batch. The constant column other exists in neither target table.
     */
    private static String flow(Databases db, String dataType, String writeType) {
        String writer = "{\"plugin\": \"JDBCWriterPlugin\", \"params\": {\"resourceCode\": \"db\", \"writeType\": \"" + writeType
                + "\", \"dataType\": \"" + dataType + "\", \"batchNum\": 2, ";
        return "{\"flowCode\": \"FW\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", " + db.resources() + ", \"steps\": ["
                + "{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"db\", \"readType\": \"FROM_SQL\", "
                + "\"sql\": \"select id, name, amount, 'x' as other from wr_src order by id\", \"updateType\": \"FULL_UPDATE\", "
                + "\"dataType\": \"BATCH\", \"batchNum\": 100, \"columns\": []}}, "
                + writer + "\"table\": \"wr_keyed\", \"columns\": [\"id\", \"name\", \"amount\", \"other\"]}}, "
                + writer + "\"table\": \"wr_nokey\", \"columns\": [\"id\", \"name\", \"other\"]}}]}";
    }

    /**
     * Turns the AtomicLong counts into plain longs, so Map.equals can compare them with Map.of
     * literals.
     */
    private static Map<DataWriteResult, Long> counts(Map<DataWriteResult, AtomicLong> counts) {
        return Map.copyOf(counts.entrySet().stream().collect(java.util.stream.Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get())));
    }

    /**
     * Existing keys, of two columns in another order than the record's, are left alone (NO_OP) or
     * updated (UPDATE) by the write type; new keys and every record of a table without a key are
     * inserted; only configured columns the table has are written, and PostgreSQL integer columns
     * take the reader's text as numbers.
     */
    @ParameterizedTest
    @CsvSource({"MYSQL, STREAM", "MYSQL, BATCH", "POSTGRESQL, STREAM", "POSTGRESQL, BATCH", "ORACLE, BATCH",
            "SQLSERVER, STREAM", "KINGBASE, BATCH"})
    void writesByPrimaryKey(Databases db, String dataType) throws Exception {
        db.table("wr_src", "id INT, name VARCHAR(20), amount INT");
        db.execute("INSERT INTO wr_src VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)");
        // The key lists amount before id, the reverse of the record's order, and row (10, 1)
        // already exists.
        db.table("wr_keyed", "id INT, name VARCHAR(20), amount INT, PRIMARY KEY (amount, id)");
        db.execute("INSERT INTO wr_keyed VALUES (1, 'old', 10)");
        db.table("wr_nokey", "id INT, name VARCHAR(20), amount INT");

        List<Map<DataWriteResult, AtomicLong>> kept = TestHost.write(flow(db, dataType, "INSERT_NOT_UPDATE"));
        // Key (10, 1) exists, so it is left as is (NO_OP), while ids 2 and 3 are inserted.
        assertEquals(Map.of(DataWriteResult.INSERT, 2L, DataWriteResult.NO_OP, 1L), counts(kept.get(0)));
        // With no key, all three records are inserted into wr_nokey.
        assertEquals(Map.of(DataWriteResult.INSERT, 3L), counts(kept.get(1)));
        assertEquals(List.of(List.of("1", "old", "10"), List.of("2", "b", "20"), List.of("3", "c", "30")),
                db.query("SELECT id, name, amount FROM wr_keyed ORDER BY id"));

        List<Map<DataWriteResult, AtomicLong>> updated = TestHost.write(flow(db, dataType, "INSERT_AND_UPDATE"));
        // Every key now exists, so all three records update, and row 1's name changes from old to
        // a.
        assertEquals(Map.of(DataWriteResult.UPDATE, 3L), counts(updated.get(0)));
        assertEquals(List.of("1", "a", "10"), db.query("SELECT id, name, amount FROM wr_keyed ORDER BY id").get(0));
        List<List<String>> nokey = db.query("SELECT id, name, amount FROM wr_nokey ORDER BY id");
        // The second run inserts three more rows into wr_nokey: 3 + 3 = 6.
        assertEquals(6, nokey.size());
        // amount is not configured for wr_nokey, so it stays null. Arrays.asList is used because
        // List.of rejects null elements.
        assertEquals(java.util.Arrays.asList("1", "a", null), nokey.get(0));
    }

    /**
     * Two records of one key in a batch: the first is inserted and the later updates it; PostgreSQL
     * decimals keep every digit.
     */
    @org.junit.jupiter.api.Test
    void writesEveryRecordOfAKeyInABatch() throws Exception {
        Databases db = Databases.POSTGRESQL;
        db.table("wr_src", "id INT, name VARCHAR(20), amount NUMERIC(30, 12)");
        // Both source rows have id 1, and the second amount needs 17 integer and 12 fraction
        // digits.
        db.execute("INSERT INTO wr_src VALUES (1, 'a', 1), (1, 'b', 12345678901234567.123456789012)");
        db.table("wr_keyed", "id INT PRIMARY KEY, name VARCHAR(20), amount NUMERIC(30, 12)");
        db.table("wr_nokey", "id INT, name VARCHAR(20)");
        List<Map<DataWriteResult, AtomicLong>> counts = TestHost.write(flow(db, "BATCH", "INSERT_AND_UPDATE"));
        // In one batch, the first id-1 record is inserted and the second updates it, leaving name
        // b and the full decimal.
        assertEquals(Map.of(DataWriteResult.INSERT, 1L, DataWriteResult.UPDATE, 1L), counts(counts.get(0)));
        assertEquals(List.of(List.of("1", "b", "12345678901234567.123456789012")), db.query("SELECT id, name, amount FROM wr_keyed"));
    }
}
