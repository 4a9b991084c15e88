package com.callevex.plugin.stubs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for an Oracle server (no registry serves one): jdbc:oracle:thin:@host:port:SID and
 * jdbc:oracle:thin:@//host:port/service open an H2 database in Oracle mode, one per SID or service
 * name, reporting the product name Oracle. Host and port are not used.
 */
public class OracleStubDriver extends StubDriver {

    static {
        register(new OracleStubDriver());
    }

    public OracleStubDriver() {
        super("jdbc:oracle:thin:@");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = rest(url);
        String name = rest.startsWith("//") ? rest.substring(rest.lastIndexOf('/') + 1) : rest.substring(rest.lastIndexOf(':') + 1);
        return StubConnections.h2("oracle", name, "MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DATABASE_TO_UPPER=FALSE", info, "Oracle");
    }
}
