package com.callevex.plugin.stubs;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the stand-in JDBC drivers: each accepts its product's URL prefix.
 */
abstract class StubDriver implements Driver {

    private final String prefix;

    StubDriver(String prefix) {
        this.prefix = prefix;
    }

    /** Registers a stand-in with DriverManager; each does so when its class is loaded. */
    static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    /** The URL after the prefix, without a ?query. */
    String rest(String url) {
        String rest = url.substring(prefix.length());
        return rest.contains("?") ? rest.substring(0, rest.indexOf('?')) : rest;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
