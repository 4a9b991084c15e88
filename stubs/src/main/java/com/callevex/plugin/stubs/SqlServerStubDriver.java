package com.callevex.plugin.stubs;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Stand-in for a SQL Server (no registry serves one):
 * jdbc:sqlserver://host:port;databaseName=db;user=..;password=.. opens an H2 database in
 * MSSQLServer mode, one per databaseName, reporting the product name Microsoft SQL Server. Host
 * and port are not used. A page's "order by current_timestamp" is dropped, so that H2, which
 * sorts by that constant unstably, answers in the table's scan order as SQL Server does.
 */
public class SqlServerStubDriver extends StubDriver {

    private static final Pattern ORDER_BY_NOW = Pattern.compile("(?i)\\s+order\\s+by\\s+current_timestamp\\b");

    static {
        register(new SqlServerStubDriver());
    }

    public SqlServerStubDriver() {
        super("jdbc:sqlserver://");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = rest(url);
        String database = "master";
        for (String part : rest.split(";")) {
            if (part.toLowerCase().startsWith("databasename=")) {
                database = part.substring("databaseName=".length());
            }
        }
        Connection h2 = StubConnections.h2("sqlserver", database,
                "MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
                StubConnections.login(info, rest), "Microsoft SQL Server");
        return (Connection) Proxy.newProxyInstance(SqlServerStubDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if ("prepareStatement".equals(method.getName())) {
                        args[0] = ORDER_BY_NOW.matcher((String) args[0]).replaceAll("");
                    }
                    return StubConnections.invoke(h2, method, args);
                });
    }
}
