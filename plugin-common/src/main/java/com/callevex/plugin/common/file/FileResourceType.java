/*
 * Kinds of file source the factory can serve; descriptions note the usual default port.
 */
package com.callevex.plugin.common.file;

public enum FileResourceType {

    LOCAL(""),

    FTP("默认端口21"),

    SFTP("默认端口22");

    private final String description;

    FileResourceType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
