package com.callevex.plugin.collect.jdbc.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.metamodel.data.DataSet;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.query.Query;
import org.apache.metamodel.schema.Table;
import org.junit.jupiter.api.Test;

class TimeStampQueryWriterTest {

    @Test
    void writesTimestampsAsQuotedLiterals() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:tsq", "sa", "")) {
            conn.createStatement().execute("CREATE TABLE events (id INT, ts TIMESTAMP)");
            conn.createStatement().execute("INSERT INTO events VALUES (1, '2024-01-01 10:00:00'), (2, '2024-01-02 10:00:00')");
            JdbcDataContext context = new JdbcDataContext(conn);
            context.setQueryRewriter(new TimeStampQueryWriter(context));
            Table table = context.getDefaultSchema().getTableByName("EVENTS");
            Query query = context.query().from(table).select("ID").where("TS").greaterThan(Timestamp.valueOf("2024-01-01 12:00:00"))
                    .toQuery();
            String sql = context.getQueryRewriter().rewriteQuery(query);
            assertTrue(sql.endsWith("> '2024-01-01 12:00:00.0'"), sql);
            List<Object> ids = new ArrayList<>();
            try (DataSet rows = context.executeQuery(query)) {
                while (rows.next()) {
                    ids.add(rows.getRow().getValue(0));
                }
            }
            assertEquals(List.of(2), ids);
        }
    }
}
