package com.callevex.plugin.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The MariaDB and PostgreSQL servers that scripts/services.sh starts, and the stand-ins of stubs/,
 * as flow resources and as plain JDBC for setting up and checking data. Host, ports and login come
 * from system properties.
 */
enum Databases {

    MYSQL("MySQLResourcePlugin", "jdbc:mysql://%s:%s/demo", Integer.getInteger("mysql.port", 3306), "demo", "demo", ""),
    POSTGRESQL("PostgreSQLResourcePlugin", "jdbc:postgresql://%s:%s/demo", Integer.getInteger("postgresql.port", 5432), "demo",
            "sales", ""),
    ORACLE("OracleResourcePlugin", "jdbc:oracle:thin:@//%s:%s/ORCL", 1521, "ORCL", "PUBLIC",
            ", \"serviceType\": \"SERVICE_NAME\", \"serviceName\": \"ORCL\""),
    SQLSERVER("SqlServerResourcePlugin", "jdbc:sqlserver://%s:%s;databaseName=demo", 1433, "demo", "PUBLIC", ""),
    KINGBASE("KingbaseResourcePlugin", "jdbc:kingbase8://%s:%s/demo", Integer.getInteger("postgresql.port", 5432), "demo",
            "public", "");

    static final String HOST = System.getProperty("db.host", "127.0.0.1");
    static final String USER = System.getProperty("db.user", "dp");
    static final String PASSWORD = System.getProperty("db.password", "dp");

    final String plugin;
    private final String urlFormat;
    final int port;
    final String catalog;
    final String schema;
    private final String extraParams;

    Databases(String plugin, String url, int port, String catalog, String schema, String extraParams) {
        this.plugin = plugin;
        this.urlFormat = url;
        this.port = port;
        this.catalog = catalog;
        this.schema = schema;
        this.extraParams = extraParams;
    }

    String url() {
        return String.format(urlFormat, HOST, port);
    }

    /** The resource's params, as the controllers and flow files take them. */
    String params() {
        return "{\"host\": \"" + HOST + "\", \"port\": " + port + ", \"catalog\": \"" + catalog + "\", \"schema\": \""
                + schema + "\", \"username\": \"" + USER + "\", \"password\": \"" + PASSWORD + "\"" + extraParams + "}";
    }

    /** A flow file's resources entry naming this server "db". */
    String resources() {
        return "\"resources\": {" + resource() + "}";
    }

    /** This server as the resource "db" of a flow file's resources. */
    String resource() {
        return "\"db\": {\"plugin\": \"" + plugin + "\", \"params\": " + params() + "}";
    }

    /** Runs statements, each taking the values as parameters. */
    void execute(String sql, Object... values) throws Exception {
        try (Connection conn = DriverManager.getConnection(url(), USER, PASSWORD)) {
            if (this == POSTGRESQL) {
                conn.setSchema(schema);
            }
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                statement.execute();
            }
        }
    }

    /** The rows of a query, each as its columns' text. */
    List<List<String>> query(String sql) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url(), USER, PASSWORD)) {
            if (this == POSTGRESQL) {
                conn.setSchema(schema);
            }
            try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The column type of a date and time with microseconds. */
    String dateTime() {
        return this == MYSQL ? "DATETIME(6)" : this == SQLSERVER ? "DATETIME" : "TIMESTAMP";
    }

    /** (Re)creates a table: name, then its column list. */
    void table(String name, String columns) throws Exception {
        execute("DROP TABLE IF EXISTS " + name);
        execute("CREATE TABLE " + name + " (" + columns + ")");
    }
}
