/*
 * Selects whether all records are loaded in one file at the end, or one load runs per batchSize
 * records.
 */
package com.callevex.plugin.collect.jdbc.writer;

public enum LoadDataWriteType {

    WRITE_ONE_TIME("数据读取完成后，一次性写入到hive中"),
    WRITE_BATCH("每读取固定数量数据后，将本批次数据写入");

    private final String description;

    LoadDataWriteType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }



}
