/*
 * Runs JDBCReaderPlugin against every entry of Databases. It checks column mapping, added columns,
 * variables in SQL and incremental reads. flow() wraps the reader params in a flow with code FR,
 * the variables minId and who, and a job code chosen by the caller. cleanState removes
 * node_data/FR once before the class, so state kept from an earlier run of flow FR cannot shrink a
 * first incremental read.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

class JdbcReaderTest {

    @BeforeAll
    static void cleanState() {
        cn.hutool.core.io.FileUtil.del(new File("node_data/FR"));
    }

    /**
     * minId feeds ${minId} in SQL. who holds a single quote, o'b, so substitution has to keep it
     * as one string value.
     */
    private static String flow(Databases db, String job, String readerParams) {
        return "{\"flowCode\": \"FR\", \"taskCode\": \"T1\", \"jobCode\": \"" + job + "\", \"variables\": {\"minId\": \"1\", \"who\": \"o'b\"}, "
                + db.resources() + ", \"steps\": [{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"db\", "
                + "\"batchNum\": 100, " + readerParams + "}}]}";
    }

    @ParameterizedTest
    @EnumSource(Databases.class)
    void readsConfiguredColumnsAndSqlWithVariables(Databases db) throws Exception {
        db.table("rd_items", "id INT PRIMARY KEY, name VARCHAR(20), note VARCHAR(20)");
        db.execute("INSERT INTO rd_items VALUES (1, 'a', 'x'), (2, 'b', 'y'), (3, 'c', 'o''b')");

        // The mapping renames name to customer and leaves note out. The two addColumn entries add
        // fields the table lacks, filled by expanding their defaultValue: ${$flowCode} becomes FR
        // and ${$now} the current time.
        List<JSONObject> records = TestHost.read(flow(db, "J1", "\"readType\": \"FROM_TABLE\", \"table\": \"rd_items\", "
                + "\"updateType\": \"FULL_UPDATE\", \"dataType\": \"STREAM\", \"columns\": ["
                + "{\"srcColumnName\": \"id\", \"dstColumnName\": \"id\"}, {\"srcColumnName\": \"name\", \"dstColumnName\": \"customer\"},"
                + "{\"addColumn\": true, \"srcColumnName\": \"flow\", \"defaultValue\": \"f-${$flowCode}\"},"
                + "{\"addColumn\": true, \"srcColumnName\": \"at\", \"defaultValue\": \"${$now}\"}]"));
        assertEquals(3, records.size());
        JSONObject first = records.get(0);
        // Keys follow the order of the configured columns, and the unconfigured note is absent.
        assertEquals(List.of("id", "customer", "flow", "at"), List.copyOf(first.keySet()));
        assertEquals("a", first.getString("customer"));
        assertEquals("f-FR", first.getString("flow"));
        assertTrue(first.getString("at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), first.getString("at"));

        List<JSONObject> bySql = TestHost.read(flow(db, "J1", "\"readType\": \"FROM_SQL\", "
                + "\"sql\": \"select name from rd_items where id > ${minId} order by id\", \"updateType\": \"FULL_UPDATE\", "
                + "\"dataType\": \"BATCH\", \"columns\": []"));
        // ${minId} is 1, so only ids 2 and 3 match, giving b then c.
        assertEquals(List.of("b", "c"), bySql.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        // A TIME keeps its time of day.
        if (db == Databases.MYSQL || db == Databases.POSTGRESQL) {
            assertEquals("10:30:00", TestHost.read(flow(db, "J1", "\"readType\": \"FROM_SQL\", \"sql\": \"select cast('10:30:00' as time) t\", "
                    + "\"updateType\": \"FULL_UPDATE\", \"dataType\": \"BATCH\", \"columns\": []")).get(0).getString("t"));
        }
        // A value with a quote stays one string literal.
        List<JSONObject> quoted = TestHost.read(flow(db, "J1", "\"readType\": \"FROM_SQL\", "
                + "\"sql\": \"select name from rd_items where note = ${who}\", \"updateType\": \"FULL_UPDATE\", "
                + "\"dataType\": \"BATCH\", \"columns\": []"));
        // Only row 3 has note o'b. A single match shows the variable was compared as the whole
        // text, quote included.
        assertEquals(List.of("c"), quoted.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    /**
     * The first run reads every row; after a new row, an increment reads only it, a full read all of
     * them; with no new row an increment reads nothing, even where times carry microseconds; with
     * resetIncrementUpdateData the next run is full again.
     */
    @ParameterizedTest
    @CsvSource({"MYSQL, FULL_UPDATE, 3", "MYSQL, TIME_COLUMN_INCREMENT_UPDATE, 1",
            "MYSQL, IDENTITY_COLUMN_INCREMENT_UPDATE, 1", "MYSQL, INCREASE_COLUMN_INCREMENT_UPDATE, 1",
            "POSTGRESQL, FULL_UPDATE, 3", "POSTGRESQL, TIME_COLUMN_INCREMENT_UPDATE, 1",
            "POSTGRESQL, IDENTITY_COLUMN_INCREMENT_UPDATE, 1", "POSTGRESQL, INCREASE_COLUMN_INCREMENT_UPDATE, 1",
            "ORACLE, FULL_UPDATE, 3", "ORACLE, INCREASE_COLUMN_INCREMENT_UPDATE, 1", "SQLSERVER, FULL_UPDATE, 3",
            "SQLSERVER, TIME_COLUMN_INCREMENT_UPDATE, 1", "KINGBASE, FULL_UPDATE, 3", "KINGBASE, IDENTITY_COLUMN_INCREMENT_UPDATE, 1"})
    void incrementsReadOnlyNewRowsUntilReset(Databases db, String updateType, int secondRun) throws Exception {
        // Time-column increments track created, identity increments ID in upper case, and the
        // other types id.
        String column = updateType.startsWith("TIME") ? "created" : updateType.startsWith("IDENTITY") ? "ID" : "id";
        // db.dateTime() supplies the database's own date-time type for the tracked time column.
        db.table("inc_items", "id INT PRIMARY KEY, created " + db.dateTime());
        // The .123456 fractions make the saved last value carry microseconds. If they were
        // dropped, row 3 would still look newer on the third run.
        db.execute("INSERT INTO inc_items VALUES (1, '2024-01-01 10:00:00.123456'), (2, '2024-01-02 10:00:00.123456')");
        String params = "\"readType\": \"FROM_TABLE\", \"table\": \"inc_items\", \"updateType\": \"" + updateType
                + "\", \"incrementUpdateColumn\": \"" + column + "\", \"dataType\": \"BATCH\", \"columns\": []";
        // One job code per database and update type, so their saved increment positions never mix.
        String job = db + "_" + updateType;

        assertEquals(2, TestHost.read(flow(db, job, params)).size());
        db.execute("INSERT INTO inc_items VALUES (3, '2024-01-03 10:00:00.123456')");
        List<JSONObject> second = TestHost.read(flow(db, job, params));
        assertEquals(secondRun, second.size());
        assertTrue(second.stream().anyMatch(r -> "3".equals(r.getString("id"))));
        // On the third run, with no new rows, an increment reads nothing and a full read returns
        // all 3.
        assertEquals(secondRun == 1 ? 0 : 3, TestHost.read(flow(db, job, params)).size());
        // resetIncrementUpdateData discards the saved position, so even an increment reads all
        // three rows.
        assertEquals(3, TestHost.read(flow(db, job, params + ", \"resetIncrementUpdateData\": true")).size());
    }
}
