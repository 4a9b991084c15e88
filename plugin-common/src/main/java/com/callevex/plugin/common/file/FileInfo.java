package com.callevex.plugin.common.file;

/**
 * One entry of a listed folder.
 */
public class FileInfo {

    private FileType type;

    private String name;

    private String absolutePath;

    public FileType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }
}
