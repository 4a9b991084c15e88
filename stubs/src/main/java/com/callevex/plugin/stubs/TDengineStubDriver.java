package com.callevex.plugin.stubs;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a TDengine server (no registry serves one that runs here):
 * jdbc:TAOS-RS://host:port/db?user=..&amp;password=.. and jdbc:TAOS://... open an H2 database in
 * MySQL mode (backtick quoting) per TDengine database, whose catalog is that database, reporting
 * the product name TDengine. A super table is a table whose comment is STABLE, a tag column a
 * column whose comment is TAG, so getColumns reports TAG as its REMARKS. It answers show
 * databases, show db.stables and show db.tables from that data, and getColumns with a
 * backtick-quoted table name. Host and port are not used.
 */
public class TDengineStubDriver extends StubDriver {

    private static final Pattern SHOW_TABLES = Pattern.compile("(?is)\\s*show\\s+(\\w+)\\.(s?tables)\\s*");

    static {
        register(new TDengineStubDriver());
    }

    public TDengineStubDriver() {
        super("jdbc:TAOS");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String address = url.substring(url.indexOf("://") + 3);
        String query = address.contains("?") ? address.substring(address.indexOf('?') + 1) : "";
        String path = address.contains("?") ? address.substring(0, address.indexOf('?')) : address;
        String db = path.contains("/") ? path.substring(path.indexOf('/') + 1) : "";
        Connection h2 = StubConnections.h2("tdengine", db, "MODE=MySQL;DATABASE_TO_LOWER=TRUE",
                StubConnections.login(info, query.replace('&', ';')), "TDengine");
        return tdengine(h2);
    }

    private static Connection tdengine(Connection h2) {
        return (Connection) Proxy.newProxyInstance(TDengineStubDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getMetaData" -> metaData(proxy, h2.getMetaData());
                    case "createStatement" -> {
                        Statement statement = h2.createStatement();
                        yield Proxy.newProxyInstance(TDengineStubDriver.class.getClassLoader(), new Class<?>[]{Statement.class},
                                (p, m, a) -> {
                                    PreparedStatement show = "executeQuery".equals(m.getName()) ? show(h2, (String) a[0]) : null;
                                    return show != null ? show.executeQuery() : StubConnections.invoke(statement, m, a);
                                });
                    }
                    case "prepareStatement" -> {
                        PreparedStatement show = show(h2, (String) args[0]);
                        yield show != null ? show : StubConnections.invoke(h2, method, args);
                    }
                    default -> StubConnections.invoke(h2, method, args);
                });
    }

    /** The metadata, taking a backtick-quoted table name pattern in getColumns. */
    private static DatabaseMetaData metaData(Object connection, DatabaseMetaData metaData) {
        return (DatabaseMetaData) Proxy.newProxyInstance(TDengineStubDriver.class.getClassLoader(),
                new Class<?>[]{DatabaseMetaData.class}, (p, m, a) -> {
                    if ("getColumns".equals(m.getName()) && a[2] instanceof String table && table.startsWith("`")) {
                        a[2] = table.substring(1, table.length() - 1).replace("``", "`");
                    }
                    return switch (m.getName()) {
                        case "getDatabaseProductName" -> "TDengine";
                        case "getConnection" -> connection;
                        default -> StubConnections.invoke(metaData, m, a);
                    };
                });
    }

    /** The H2 statement answering a show statement, or null for any other statement. */
    private static PreparedStatement show(Connection h2, String sql) throws SQLException {
        if (sql.trim().equalsIgnoreCase("show databases")) {
            List<String> names = new ArrayList<>();
            for (String file : StubConnections.dir("tdengine").list((d, name) -> name.endsWith(".mv.db"))) {
                names.add(file.substring(0, file.length() - ".mv.db".length()));
            }
            Collections.sort(names);
            PreparedStatement statement = h2.prepareStatement("SELECT * FROM (VALUES "
                    + String.join(", ", Collections.nCopies(names.size(), "(?)")) + ") AS t(name)");
            for (int i = 0; i < names.size(); i++) {
                statement.setString(i + 1, names.get(i));
            }
            return statement;
        }
        Matcher show = SHOW_TABLES.matcher(sql);
        if (show.matches()) {
            boolean stables = show.group(2).equalsIgnoreCase("stables");
            return h2.prepareStatement("SELECT table_name AS " + (stables ? "name" : "table_name")
                    + " FROM information_schema.tables WHERE table_schema = CURRENT_SCHEMA AND COALESCE(remarks, '') "
                    + (stables ? "=" : "<>") + " 'STABLE' ORDER BY table_name");
        }
        return null;
    }
}
