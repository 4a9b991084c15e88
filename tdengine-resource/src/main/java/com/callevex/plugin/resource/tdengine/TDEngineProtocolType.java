/*
 * Lists the two ways of reaching TDengine, native JDBC and REST, each pairing a short code with
 * the JDBC URL prefix that buildUrl prepends and the driver class that openConnection loads.
 */
package com.callevex.plugin.resource.tdengine;

public enum TDEngineProtocolType {
    JDBC("jdbc", "jdbc:TAOS://", "com.taosdata.jdbc.TSDBDriver"),
    REST("rs", "jdbc:TAOS-RS://", "com.taosdata.jdbc.rs.RestfulDriver");

    private final String text;
    private final String protocol;
    private String driverClass;

    TDEngineProtocolType(String text, String protocol, String driverClass) {
        this.text = text;
        this.protocol = protocol;
        this.driverClass = driverClass;
    }

    public String getText() {
        return text;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDriverClass() {
        return driverClass;
    }
}
