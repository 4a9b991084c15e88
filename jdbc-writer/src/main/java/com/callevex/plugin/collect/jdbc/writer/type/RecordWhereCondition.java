/*
 * Pairs a record's joined key string, used to match rows in a batch lookup, with the equality
 * filters on its key columns, used in existence queries and update WHERE clauses.
 */
package com.callevex.plugin.collect.jdbc.writer.type;

import java.util.List;

import org.apache.metamodel.query.FilterItem;

/**
 * 单行数据查询条件
 */
public class RecordWhereCondition {
    private String key;

    private List<FilterItem> filterItems;


    public RecordWhereCondition(String key, List<FilterItem> filterItems) {
        this.key = key;
        this.filterItems = filterItems;
    }

    public String getKey() {
        return key;
    }

    public List<FilterItem> getFilterItems() {
        return filterItems;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFilterItems(List<FilterItem> filterItems) {
        this.filterItems = filterItems;
    }
}
