/*
 * How the name filter treats file names: keep all, keep matches, or drop matches.
 */
package com.callevex.plugin.common.file;

public enum FileSelectType {


    ALL("全部选择"),

    INCLUDE("包含"),

    EXCLUDE("排除");

    private final String name;

    FileSelectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
