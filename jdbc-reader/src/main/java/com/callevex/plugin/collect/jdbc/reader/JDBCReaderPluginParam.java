/*
 * Holds the reader settings bound from configuration. These are where rows come from (a table or
 * custom SQL, chosen by readType), which update strategy to use, and, for incremental strategies,
 * the tracked column and whether stored increment state is wiped first. The readers cast the
 * generic param to this class and only read it.
 */
package com.callevex.plugin.collect.jdbc.reader;

import com.callevex.plugin.common.model.DataReadPluginParam;
import com.callevex.plugin.common.model.ReadType;

/**
 * table is used only when readType is not FROM_SQL, and sql only when it is; variables in sql are
 * substituted before it runs.
 */
public class JDBCReaderPluginParam  extends DataReadPluginParam {
    /** 读取来源 */
    private ReadType readType;
    /** 数据表 */
    private String table;
    /** sql语句 */
    private String sql;

    /**
     * 更新形式
     */
    private UpdateType updateType;
    /** 增量更新列(仅限增量更新形式才需要配置） */
    private String incrementUpdateColumn;
    /** 是否重置增量信息(仅限增量更新形式才需要配置） */
    private boolean resetIncrementUpdateData;

    public ReadType getReadType() {
        return readType;
    }

    public String getTable() {
        return table;
    }

    public String getSql() {
        return sql;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public String getIncrementUpdateColumn() {
        return incrementUpdateColumn;
    }

    public boolean isResetIncrementUpdateData() {
        return resetIncrementUpdateData;
    }

    public void setReadType(ReadType readType) {
        this.readType = readType;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setUpdateType(UpdateType updateType) {
        this.updateType = updateType;
    }

    public void setIncrementUpdateColumn(String incrementUpdateColumn) {
        this.incrementUpdateColumn = incrementUpdateColumn;
    }

    public void setResetIncrementUpdateData(boolean resetIncrementUpdateData) {
        this.resetIncrementUpdateData = resetIncrementUpdateData;
    }
}
