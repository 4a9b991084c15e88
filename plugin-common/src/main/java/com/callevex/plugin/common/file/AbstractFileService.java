/*
 * Common state and operations for file sources. The constructor copies the connection settings
 * from the config and builds one file-name filter for the subclasses' listFile to apply.
 * Subclasses implement connect, transfer, delete and list against their own storage.
 */
package com.callevex.plugin.common.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public abstract class AbstractFileService {

    protected final String address;

    protected final int port;

    protected final String username;

    protected final String password;

    protected final String dir;

    protected final FilenameFilter filter;

    public AbstractFileService(FileResourceConfig config) {
        this.address = config.getAddress();
        this.port = config.getPort();
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.dir = config.getDir();
        // The directory argument is ignored. With pattern ".csv", "a.csv" is kept under INCLUDE
        // and dropped under EXCLUDE, since the result is true exactly when the INCLUDE test equals
        // the match.
        this.filter = (dir, name) -> {
            if (config.getFileSelectType() == FileSelectType.ALL) {
                return true;
            }
            boolean match = name.contains(config.getFileNamePattern());
            return config.getFileSelectType() == FileSelectType.INCLUDE == match;
        };
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract boolean uploadFile(String fileServerWorkingPath, String remoteFileName, File dataFile) throws Exception;

    public abstract boolean deleteFile(String filePath) throws Exception;

    public abstract List<FileInfo> listFile() throws Exception;

    public abstract void downloadFile(String srcFilePath, String destFilePath) throws Exception;
}
