/*
 * Lists the table types the reader can request: value is the string passed to
 * DatabaseMetaData.getTables, and text is a display label.
 */
package com.callevex.plugin.collect.jdbc.reader;

import cn.hutool.core.util.StrUtil;

public enum TableType {
    TABLE("表", "TABLE"),
    VIEW("视图", "VIEW"),
    SYSTEM_TABLE("系统表", "SYSTEM TABLE");

    private final String text;
    private final String value;

    TableType(String text, String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Matches value exactly and case-sensitively; for example, "SYSTEM TABLE" gives SYSTEM_TABLE,
     * while blank or unknown input returns null.
     */
    public static TableType of(String value) {
        if (StrUtil.isBlank(value)) {
            return null;
        }
        for (TableType tableType : values()) {
            if (tableType.value.equals(value)) {
                return tableType;
            }
        }
        return null;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
