/*
 * Picks the file service for the configured resource type: SFTP and FTP each get their own
 * service, and any other type gets the local one.
 */
package com.callevex.plugin.common.file;

public class FileServiceFactory {

    public static AbstractFileService get(FileResourceConfig fileResourceConfig) {
        switch (fileResourceConfig.getFileResourceType()) {
            case SFTP:
                return new SftpFileService(fileResourceConfig);
            case FTP:
                return new FtpFileService(fileResourceConfig);
            default:
                return new LocalFileService(fileResourceConfig);
        }
    }
}
