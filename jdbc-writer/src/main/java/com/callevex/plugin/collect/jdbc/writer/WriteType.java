/*
 * Chooses what happens when a record's key already exists: INSERT_AND_UPDATE updates the row, and
 * INSERT_NOT_UPDATE leaves it and reports NO_OP.
 */
package com.callevex.plugin.collect.jdbc.writer;

public enum WriteType {
    /**
     * 插入并修改
     */
    INSERT_AND_UPDATE("全部更新"),
    /**
     * 主键重复,不修改
     */
    INSERT_NOT_UPDATE("相同主键不更新");

    private final String text;

    WriteType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
