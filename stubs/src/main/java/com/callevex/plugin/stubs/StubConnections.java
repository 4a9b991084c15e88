package com.callevex.plugin.stubs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in helper, not a real server: opens H2 databases whose files live under the folder named
 * by the system property stubs.dir (default ~/.stubs), and makes their connections report another
 * product's name, so that the plugins and the libraries under them take that product's branch.
 */
final class StubConnections {

    private StubConnections() {
    }

    /**
     * An H2 database of the folder kind/name, opened in the given H2 mode settings; AUTO_SERVER
     * lets several processes use the same files.
     */
    static Connection h2(String kind, String name, String settings, Properties info, String productName)
            throws SQLException {
        String url = "jdbc:h2:" + new File(dir(kind), name).getAbsolutePath() + ";" + settings + ";AUTO_SERVER=TRUE";
        Connection connection = org.h2.Driver.load().connect(url, info);
        return reporting(connection, productName);
    }

    /** The folder of one kind of stand-in's database files. */
    static File dir(String kind) {
        return new File(System.getProperty("stubs.dir", System.getProperty("user.home") + "/.stubs"), kind);
    }

    /** The connection, whose metadata answers productName as the database product name. */
    static Connection reporting(Connection connection, String productName) {
        return (Connection) Proxy.newProxyInstance(StubConnections.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(connection, method, args);
                    if ("getMetaData".equals(method.getName())) {
                        DatabaseMetaData metaData = (DatabaseMetaData) result;
                        return Proxy.newProxyInstance(StubConnections.class.getClassLoader(),
                                new Class<?>[]{DatabaseMetaData.class}, (p, m, a) -> switch (m.getName()) {
                                    case "getDatabaseProductName" -> productName;
                                    case "getConnection" -> proxy;
                                    default -> invoke(metaData, m, a);
                                });
                    }
                    return result;
                });
    }

    static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The user and password of a URL's ;key=value settings, added to the given ones. */
    static Properties login(Properties info, String settings) {
        Properties login = new Properties();
        if (info != null) {
            login.putAll(info);
        }
        for (String part : settings.split(";")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && ("user".equalsIgnoreCase(pair[0]) || "password".equalsIgnoreCase(pair[0]))) {
                login.setProperty(pair[0].toLowerCase(), pair[1]);
            }
        }
        return login;
    }
}
