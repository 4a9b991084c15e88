/*
 * Maps source column names to target names, either from a given map or as an identity map built
 * from a list.
 */
package com.callevex.plugin.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnMap {

    private final Map<String, String> columnMap;

    public ColumnMap(Map<String, String> columnMap) {
        this.columnMap = columnMap;
    }

    public ColumnMap(List<String> columns) {
        columnMap = new HashMap<>();
        for (String column : columns) {
            columnMap.put(column, column);
        }
    }

    /**
     * Tries the exact name first, then its upper-case form, so "id" finds a key stored as "ID".
     * Returns null when neither is present.
     */
    public String get(String srcColumn) {
        if (columnMap.containsKey(srcColumn)) {
            return columnMap.get(srcColumn);
        }
        return columnMap.get(srcColumn.toUpperCase());
    }

}
