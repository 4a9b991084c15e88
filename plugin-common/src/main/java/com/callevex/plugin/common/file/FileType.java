package com.callevex.plugin.common.file;

/**
 * Kind of entry reported by listFile.
 */
public enum FileType {

    FILE,

    DIRECTORY,

    HIDDEN_FILE
}
