/*
 * Enum of two key mapping kinds, rule mapping and import mapping, each holding a Chinese display
 * name that getName returns.
 */
package com.callevex.plugin.redis.sync;

public enum KeyMapType {
    /**
     * 规则映射
     */
    RULE_MAP("规则映射"),
    /**
     * 导入映射
     */
    IMPORT_MAP("导入映射");

    private final String name;

    KeyMapType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
