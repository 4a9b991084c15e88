/*
 * Holds the table name and the text filter on top of the inherited read settings. initRead opens
 * the table by name and gives the filter to KuduQueryConditionParser.
 */
package com.callevex.plugin.collect.kudu.reader;

import com.callevex.plugin.common.model.DataReadPluginParam;

public class KuduReaderPluginParam extends DataReadPluginParam {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 数据筛选条件
     */
    private String queryCondition;


    public String getTableName() {
        return tableName;
    }

    public String getQueryCondition() {
        return queryCondition;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setQueryCondition(String queryCondition) {
        this.queryCondition = queryCondition;
    }
}
