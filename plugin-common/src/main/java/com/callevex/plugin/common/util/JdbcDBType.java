/*
 * Maps a JDBC database product name to a known database type by substring match.
 */
package com.callevex.plugin.common.util;

public enum JdbcDBType {
    MySQL, POSTGRESQL, ORACLE, SQLSERVER, DB2, TDENGINE, HIVE;

    public static JdbcDBType of(String databaseProductName) {
        // Checks run in this order and the first match wins. A name matching none of them falls
        // back to `POSTGRESQL`, and a null name throws `NullPointerException`.
        if (databaseProductName.contains("PostgreSQL")) {
            return POSTGRESQL;
        }
        if (databaseProductName.contains("Hive")) {
            return HIVE;
        }
        if (databaseProductName.contains("MySQL")) {
            return MySQL;
        }
        if (databaseProductName.contains("Oracle")) {
            return ORACLE;
        }
        if (databaseProductName.contains("Microsoft SQL Server")) {
            return SQLSERVER;
        }
        if (databaseProductName.contains("TDengine")) {
            return TDENGINE;
        }
        if (databaseProductName.contains("DB2")) {
            return DB2;
        }
        // 默认.不应该出现
        return POSTGRESQL;
    }
}
