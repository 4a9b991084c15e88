/*
 * Names the two read sources, an SQL statement or a table, each with a display label.
 */
package com.callevex.plugin.common.model;

public enum ReadType {

    FROM_SQL("SQL语句"),
    FROM_TABLE("表");

    private final String text;

    ReadType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
