/*
 * A partial DataSource where subclasses supply only getConnection(). Every other method either
 * gives a fixed answer or falls back to that method, so credentials, the log writer and the login
 * timeout have no effect.
 */
package com.callevex.plugin.common.resource.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource whose subclasses give getConnection(); every connection is a new one from the
 * resource plugin, and closing it closes it.
 */
public abstract class SimpleDataSource implements DataSource {

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The username and password are dropped, and the connection comes from the subclass's
        // no-argument getConnection.
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter() {
        // No writer is ever stored, so whatever setLogWriter receives is discarded and this
        // returns null.
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped: unwrap(DataSource.class) returns this, and any
        // interface it does not implement raises SQLException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
