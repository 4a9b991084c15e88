package com.callevex.plugin.common.file;

/**
 * Settings of a file resource: where the files are, how to log in, and which names to select.
 */
public class FileResourceConfig {

    private FileResourceType fileResourceType;

    private String address;

    private int port;

    private String username;

    private String password;

    private String dir;

    private FileSelectType fileSelectType;

    private String fileNamePattern;

    public FileResourceType getFileResourceType() {
        return fileResourceType;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDir() {
        return dir;
    }

    public FileSelectType getFileSelectType() {
        return fileSelectType;
    }

    public String getFileNamePattern() {
        return fileNamePattern;
    }

    public void setFileResourceType(FileResourceType fileResourceType) {
        this.fileResourceType = fileResourceType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setFileSelectType(FileSelectType fileSelectType) {
        this.fileSelectType = fileSelectType;
    }

    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }
}
