/*
 * Answers Hive JDBC calls from a local H2 database in MySQL mode, one schema per Hive database. It
 * rewrites a few Hive statements into H2 queries and passes the rest to H2 unchanged.
 */
package com.callevex.plugin.stubs;

import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Stand-in for a HiveServer2 (no registry serves one that runs here): jdbc:hive2://host:port/db
 * opens one H2 database in MySQL mode (backtick quoting, lower-case names) whose schemas are the
 * Hive databases, reporting the product name Apache Hive. It answers, from that data, the Hive
 * statements the plugins send: show databases, use, show tables, describe extended, and LOAD DATA
 * LOCAL INPATH (a comma- or tab-separated file of this machine; OVERWRITE empties the table first).
 * Everything else goes to H2 as it is. Host and port are not used.
 */
public class HiveStubDriver extends StubDriver {

    private static final Pattern USE = Pattern.compile("(?is)\\s*use\\s+(.+?)\\s*");
    private static final Pattern DESCRIBE = Pattern.compile("(?is)\\s*describe\\s+extended\\s+(.+?)\\s*");
    private static final Pattern LOAD = Pattern.compile(
            "(?is)\\s*LOAD\\s+DATA\\s+LOCAL\\s+INPATH\\s+'((?:[^'\\\\]|\\\\.)*)'\\s*(OVERWRITE)?\\s+INTO\\s+TABLE\\s+(.+?)\\s*");

    static {
        register(new HiveStubDriver());
    }

    public HiveStubDriver() {
        super("jdbc:hive2://");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = rest(url);
        String db = rest.contains("/") && !rest.endsWith("/") ? rest.substring(rest.indexOf('/') + 1) : "default";
        // The URL's host and port are ignored, and every connection opens the same local H2 files,
        // unlike Hive's driver, which connects to the HiveServer2 at that address.
        Connection h2 = StubConnections.h2("hive", "warehouse", "MODE=MySQL;DATABASE_TO_LOWER=TRUE", info, "Apache Hive");
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(db));
            statement.execute("SET SCHEMA " + quote(db));
        }
        return hive(h2);
    }

    /** The connection, whose statements answer the Hive statements above. */
    private static Connection hive(Connection h2) {
        return (Connection) Proxy.newProxyInstance(HiveStubDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if ("createStatement".equals(method.getName())) {
                        Statement statement = (Statement) method.invoke(h2, args);
                        return Proxy.newProxyInstance(HiveStubDriver.class.getClassLoader(), new Class<?>[]{Statement.class},
                                (p, m, a) -> isExecute(m) ? execute(h2, statement, m, (String) a[0]) : StubConnections.invoke(statement, m, a));
                    }
                    if ("prepareStatement".equals(method.getName())) {
                        PreparedStatement prepared = prepare(h2, (String) args[0]);
                        if (prepared != null) {
                            return prepared;
                        }
                    }
                    return StubConnections.invoke(h2, method, args);
                });
    }

    private static boolean isExecute(Method method) {
        return method.getName().startsWith("execute") && method.getParameterCount() == 1
                && method.getParameterTypes()[0] == String.class;
    }

    private static Object execute(Connection h2, Statement statement, Method method, String sql) throws Throwable {
        Matcher load = LOAD.matcher(sql);
        if (load.matches()) {
            // LOAD DATA here parses the local file and inserts its rows through SQL, unlike Hive,
            // which places the file in the table's storage without parsing it.
            load(h2, load.group(1).replaceAll("\\\\(.)", "$1"), load.group(2) != null, identifiers(load.group(3)));
            sql = "SELECT 1 AS loaded WHERE FALSE";
        }
        PreparedStatement prepared = prepare(h2, sql);
        if (prepared == null) {
            // Any other statement runs as H2 SQL, so HiveQL that H2 does not accept fails with
            // H2's error, not Hive's.
            return StubConnections.invoke(statement, method, new Object[]{sql});
        }
        return switch (method.getName()) {
            case "executeQuery" -> prepared.executeQuery();
            case "executeUpdate" -> prepared.executeUpdate();
            default -> prepared.execute();
        };
    }

    /** The H2 statement answering a Hive statement, or null for any other statement. */
    private static PreparedStatement prepare(Connection h2, String sql) throws SQLException {
        String trimmed = sql.trim().toLowerCase();
        if (trimmed.equals("show databases")) {
            return h2.prepareStatement("SELECT schema_name AS database_name FROM information_schema.schemata "
                    + "WHERE schema_name <> 'information_schema' ORDER BY schema_name");
        }
        if (trimmed.equals("show tables")) {
            return h2.prepareStatement("SELECT table_name AS tab_name FROM information_schema.tables "
                    + "WHERE table_schema = CURRENT_SCHEMA ORDER BY table_name");
        }
        Matcher use = USE.matcher(sql);
        if (use.matches()) {
            return h2.prepareStatement("SET SCHEMA " + quote(identifiers(use.group(1)).get(0)));
        }
        Matcher describe = DESCRIBE.matcher(sql);
        if (describe.matches()) {
            List<String> names = identifiers(describe.group(1));
            String schema = names.size() > 1 ? names.get(0) : h2.getSchema();
            String table = names.get(names.size() - 1);
            // DESCRIBE EXTENDED here gives only the column rows plus one short Detailed Table
            // Information row built from H2's schema tables, far less than the storage details
            // Hive reports.
            PreparedStatement statement = h2.prepareStatement("SELECT column_name AS col_name, data_type, remarks AS comment "
                    + "FROM information_schema.columns WHERE table_schema = ? AND table_name = ? UNION ALL "
                    + "SELECT 'Detailed Table Information', CONCAT('Table(tableName=', table_name, ', dbName=', table_schema, "
                    + "', comment=', COALESCE(remarks, ''), ', tableType=MANAGED_TABLE)'), '' "
                    + "FROM information_schema.tables WHERE table_schema = ? AND table_name = ?");
            statement.setString(1, schema);
            statement.setString(2, table);
            statement.setString(3, schema);
            statement.setString(4, table);
            return statement;
        }
        return null;
    }

    /**
     * Loads a file's rows into a table: tab-separated when its first line holds a tab, else CSV. A
     * DATE column takes the date part of its value, as Hive reads it.
     */
    private static void load(Connection h2, String path, boolean overwrite, List<String> names) throws Exception {
        String schema = names.size() > 1 ? names.get(0) : h2.getSchema();
        String table = quote(schema) + "." + quote(names.get(names.size() - 1));
        List<String> types = new ArrayList<>();
        try (PreparedStatement columns = h2.prepareStatement("SELECT data_type FROM information_schema.columns "
                + "WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position")) {
            columns.setString(1, schema);
            columns.setString(2, names.get(names.size() - 1));
            try (ResultSet rs = columns.executeQuery()) {
                while (rs.next()) {
                    types.add(rs.getString(1));
                }
            }
        }
        String text = Files.readString(Paths.get(path), StandardCharsets.UTF_8);
        String firstLine = text.contains("\n") ? text.substring(0, text.indexOf('\n')) : text;
        CSVFormat format = firstLine.contains("\t") ? CSVFormat.TDF : CSVFormat.DEFAULT;
        if (overwrite) {
            try (Statement statement = h2.createStatement()) {
                statement.execute("DELETE FROM " + table);
            }
        }
        try (Reader reader = new java.io.StringReader(text)) {
            for (CSVRecord record : format.parse(reader)) {
                String marks = String.join(", ", Collections.nCopies(record.size(), "?"));
                try (PreparedStatement insert = h2.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
                    for (int i = 0; i < record.size(); i++) {
                        String value = record.get(i);
                        if (i < types.size() && "DATE".equalsIgnoreCase(types.get(i)) && value.contains(" ")) {
                            value = value.substring(0, value.indexOf(' '));
                        }
                        insert.setString(i + 1, value.isEmpty() ? null : value);
                    }
                    insert.executeUpdate();
                }
            }
        }
    }

    /** The names of `a`.`b` or a.b, a doubled backtick inside quotes standing for one. */
    static List<String> identifiers(String text) {
        List<String> names = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '`' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '`') {
                name.append('`');
                i++;
            } else if (c == '`') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                names.add(name.toString());
                name.setLength(0);
            } else {
                name.append(c);
            }
        }
        names.add(name.toString());
        return names;
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
