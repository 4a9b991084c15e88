/*
 * Quotes SQL identifiers with the quote string the connection's driver reports. That string is
 * kept per thread between `wrap` or `get` and the `getName` call that uses it.
 */
package com.callevex.plugin.common.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Qualifier {
    /**
     * A bare `getName` call reuses whatever quote string was last set on this thread.
     */
    private static final ThreadLocal<String> QUALIFIER = new ThreadLocal<>();

    public static String wrap(Connection conn, String schema, String table) throws SQLException {
        QUALIFIER.set(conn.getMetaData().getIdentifierQuoteString());
        // Schema and table are quoted separately, e.g. `"s"."t"`.
        return getName(schema) + "." + getName(table);
    }

    public static String get(Connection connection, String name) throws SQLException {
        QUALIFIER.set(connection.getMetaData().getIdentifierQuoteString());
        return getName(name);
    }

    public static String getName(String name) {
        // Double embedded quote characters so the name stays a single identifier
        String qualifier = QUALIFIER.get();
        String escaped = name;
        // Embedded quotes are doubled, so with `"` the name a"b becomes `"a""b"`. A blank quote
        // string, which JDBC drivers report as a space when quoting is unsupported, skips the
        // escaping but is still wrapped around the name.
        if (null != name && null != qualifier && !qualifier.trim().isEmpty()) {
            escaped = name.replace(qualifier, qualifier + qualifier);
        }
        return qualifier + escaped + qualifier;
    }
}
