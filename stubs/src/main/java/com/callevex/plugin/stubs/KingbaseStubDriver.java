package com.callevex.plugin.stubs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for a KingbaseES server (no registry serves one; KingbaseES is PostgreSQL-based):
 * jdbc:kingbase8://host:port/db opens the same database on that PostgreSQL server through
 * org.postgresql.Driver.
 */
public class KingbaseStubDriver extends StubDriver {

    static {
        register(new KingbaseStubDriver());
    }

    public KingbaseStubDriver() {
        super("jdbc:kingbase8://");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return new org.postgresql.Driver().connect("jdbc:postgresql://" + url.substring("jdbc:kingbase8://".length()), info);
    }
}
