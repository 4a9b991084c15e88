package com.callevex.plugin.stubs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for a SQL Server (no registry serves one):
 * jdbc:sqlserver://host:port;databaseName=db;user=..;password=.. opens an H2 database in
 * MSSQLServer mode, one per databaseName, reporting the product name Microsoft SQL Server. Host
 * and port are not used.
 */
public class SqlServerStubDriver extends StubDriver {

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
        return StubConnections.h2("sqlserver", database,
                "MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
                StubConnections.login(info, rest), "Microsoft SQL Server");
    }
}
