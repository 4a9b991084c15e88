package com.callevex.plugin.stubs;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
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

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Stand-in for a TDengine server (no registry serves one that runs here):
 * jdbc:TAOS-RS://host:port/db?user=..&amp;password=.. and jdbc:TAOS://... open an H2 database in
 * MySQL mode (backtick quoting) per TDengine database, whose catalog is that database, reporting
 * the product name TDengine. A super table is a table whose comment is STABLE, a tag column a
 * column whose comment is TAG, so getColumns reports TAG as its REMARKS. It answers show
 * databases, show db.stables and show db.tables from that data, and getColumns with a
 * backtick-quoted table name, each from the named database's own data. A refused login fails with
 * H2's SQLException. Host and port are not used.
 */
public class TDengineStubDriver extends StubDriver {

    private static final Pattern SHOW_TABLES = Pattern.compile("(?is)\\s*show\\s+(\\w+)\\.(s?tables)\\s*");

    private static final String SETTINGS = "MODE=MySQL;DATABASE_TO_LOWER=TRUE";

    static {
        register(new TDengineStubDriver());
        // TDengine's native driver needs a client library that no registry serves. DriverManager
        // asks it after the stand-in refuses a login, and it then fails with an Error in place of
        // that SQLException, so it is loaded here and taken off DriverManager.
        try {
            Class.forName("com.taosdata.jdbc.TSDBDriver");
            for (Driver driver : DriverManager.drivers().toList()) {
                if ("com.taosdata.jdbc.TSDBDriver".equals(driver.getClass().getName())) {
                    DriverManager.deregisterDriver(driver);
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            // no native driver to take off
        }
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
        Properties login = StubConnections.login(info, query.replace('&', ';'));
        return tdengine(StubConnections.h2("tdengine", db, SETTINGS, login, "TDengine"), login);
    }

    private static Connection tdengine(Connection h2, Properties login) {
        return (Connection) Proxy.newProxyInstance(TDengineStubDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getMetaData" -> metaData(proxy, h2, login);
                    case "createStatement" -> {
                        Statement statement = h2.createStatement();
                        yield Proxy.newProxyInstance(TDengineStubDriver.class.getClassLoader(), new Class<?>[]{Statement.class},
                                (p, m, a) -> {
                                    PreparedStatement show = "executeQuery".equals(m.getName()) ? show(h2, login, (String) a[0]) : null;
                                    return show != null ? show.executeQuery() : StubConnections.invoke(statement, m, a);
                                });
                    }
                    case "prepareStatement" -> {
                        PreparedStatement show = show(h2, login, (String) args[0]);
                        yield show != null ? show : StubConnections.invoke(h2, method, args);
                    }
                    default -> StubConnections.invoke(h2, method, args);
                });
    }

    /**
     * The named database, opened with the same login, or null where it is the connection's own.
     */
    private static Connection other(Connection h2, Properties login, String db) throws SQLException {
        return db == null || db.equalsIgnoreCase(h2.getCatalog()) ? null
                : StubConnections.h2("tdengine", db, SETTINGS + ";IFEXISTS=TRUE", login, "TDengine");
    }

    /**
     * The metadata, taking a backtick-quoted table name pattern in getColumns, and answering
     * getColumns of another database's catalog from that database.
     */
    private static DatabaseMetaData metaData(Object connection, Connection h2, Properties login) throws SQLException {
        DatabaseMetaData metaData = h2.getMetaData();
        return (DatabaseMetaData) Proxy.newProxyInstance(TDengineStubDriver.class.getClassLoader(),
                new Class<?>[]{DatabaseMetaData.class}, (p, m, a) -> {
                    if ("getColumns".equals(m.getName())) {
                        if (a[2] instanceof String table && table.startsWith("`")) {
                            a[2] = table.substring(1, table.length() - 1).replace("``", "`");
                        }
                        try (Connection other = other(h2, login, (String) a[0])) {
                            if (other != null) {
                                CachedRowSet columns = RowSetProvider.newFactory().createCachedRowSet();
                                columns.populate((ResultSet) StubConnections.invoke(other.getMetaData(), m, a));
                                return columns;
                            }
                        }
                    }
                    return switch (m.getName()) {
                        case "getDatabaseProductName" -> "TDengine";
                        case "getConnection" -> connection;
                        default -> StubConnections.invoke(metaData, m, a);
                    };
                });
    }

    /** The H2 statement answering a show statement, or null for any other statement. */
    private static PreparedStatement show(Connection h2, Properties login, String sql) throws SQLException {
        if (sql.trim().equalsIgnoreCase("show databases")) {
            List<String> names = new ArrayList<>();
            for (String file : StubConnections.dir("tdengine").list((d, name) -> name.endsWith(".mv.db"))) {
                names.add(file.substring(0, file.length() - ".mv.db".length()));
            }
            Collections.sort(names);
            return values(h2, "name", names);
        }
        Matcher show = SHOW_TABLES.matcher(sql);
        if (show.matches()) {
            boolean stables = show.group(2).equalsIgnoreCase("stables");
            String tables = "SELECT table_name AS " + (stables ? "name" : "table_name")
                    + " FROM information_schema.tables WHERE table_schema = CURRENT_SCHEMA AND COALESCE(remarks, '') "
                    + (stables ? "=" : "<>") + " 'STABLE' ORDER BY table_name";
            try (Connection other = other(h2, login, show.group(1))) {
                if (other == null) {
                    return h2.prepareStatement(tables);
                }
                List<String> names = new ArrayList<>();
                try (ResultSet rs = other.createStatement().executeQuery(tables)) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
                return values(h2, stables ? "name" : "table_name", names);
            }
        }
        return null;
    }

    /** A statement answering the names, in their order, as the one column given. */
    private static PreparedStatement values(Connection h2, String column, List<String> names) throws SQLException {
        PreparedStatement statement = h2.prepareStatement("SELECT * FROM (VALUES (CAST(NULL AS VARCHAR))"
                + ", (?)".repeat(names.size()) + ") AS t(" + column + ") WHERE " + column + " IS NOT NULL");
        for (int i = 0; i < names.size(); i++) {
            statement.setString(i + 1, names.get(i));
        }
        return statement;
    }
}
