package com.callevex.plugin.common.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

public class SftpFileService extends AbstractFileService {

    private FileSystemManager mgr;

    public SftpFileService(FileResourceConfig config) {
        super(config);
    }

    @Override
    public void connect() throws Exception {
        // Each operation resolves its own sftp URL through this manager; resolving the root here
        // opens a session, so an unreachable server or a wrong login fails the connect.
        mgr = VFS.reset();
        mgr.resolveFile(getSftpBasePath(), getFileSystemConfig()).exists();
    }

    @Override
    public void disconnect() throws Exception {
        if (null != mgr) {
            mgr.close();
        }
    }

    private FileSystemOptions getFileSystemConfig() {
        FileSystemOptions fileSystemOptions = new FileSystemOptions();
        // Paths resolve from the server root, not the user's home directory. So "data/in" under
        // the base URL means /data/in.
        SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(fileSystemOptions, false);
        // The login goes to the authenticator, not into the URL, so any character may stand in it.
        DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(fileSystemOptions,
                new StaticUserAuthenticator(null, this.username, this.password));
        return fileSystemOptions;
    }

    private String getSftpBasePath() {
        return "sftp://" + this.address + ":" + this.port + "/";
    }

    @Override
    public boolean uploadFile(String fileServerWorkingPath, String remoteFileName, File dataFile) throws Exception {
        String remotePath = getSftpBasePath() + fileServerWorkingPath + "/" + remoteFileName;
        try (FileObject local = mgr.resolveFile(dataFile.getAbsolutePath());
             FileObject remote = mgr.resolveFile(remotePath, getFileSystemConfig())) {
            // Returns true whenever no exception is thrown; failures surface only as exceptions.
            remote.copyFrom(local, Selectors.SELECT_SELF);
            return true;
        }
    }

    @Override
    public boolean deleteFile(String filePath) throws Exception {
        String remotePath = getSftpBasePath() + filePath;
        try (FileObject remote = mgr.resolveFile(remotePath, getFileSystemConfig())) {
            // Removes a folder together with everything below it.
            remote.deleteAll();
            return true;
        }
    }

    @Override
    public List<FileInfo> listFile() throws Exception {
        String remotePath = getSftpBasePath() + this.dir;
        try (FileObject remote = mgr.resolveFile(remotePath, getFileSystemConfig())) {
            List<FileInfo> list = new ArrayList<>();
            FileObject[] subFiles = remote.findFiles(new FileSelector() {
                @Override
                public boolean includeFile(FileSelectInfo fileInfo) throws Exception {
                    // Entries of dir (depth 1) are matched by base name only; the filter's
                    // directory argument is unused. dir itself (depth 0) is not listed.
                    return fileInfo.getDepth() > 0 && filter.accept(null, fileInfo.getFile().getName().getBaseName());
                }

                @Override
                public boolean traverseDescendents(FileSelectInfo fileInfo) throws Exception {
                    // Only dir itself is descended into, so child folders are listed but not
                    // entered.
                    return fileInfo.getDepth() == 0;
                }
            });
            if (null != subFiles) {
                for (FileObject subFile : subFiles) {
                    list.add(buildFileInfo(subFile));
                }
            }
            return list;
        }
    }

    @Override
    public void downloadFile(String srcFilePath, String destFilePath) throws Exception {
        String remotePath = getSftpBasePath() + srcFilePath;
        try (FileObject remote = mgr.resolveFile(remotePath, getFileSystemConfig());
             FileObject local = mgr.resolveFile(destFilePath)) {
            // A copy, so the remote source stays, as in the FTP and local services.
            local.copyFrom(remote, Selectors.SELECT_SELF);
        }
    }

    private FileInfo buildFileInfo(FileObject file) throws Exception {
        FileInfo fileInfo = new FileInfo();
        // Folder is checked before hidden, so a hidden folder is reported as DIRECTORY.
        fileInfo.setType(file.isFolder() ? FileType.DIRECTORY : (file.isHidden() ? FileType.HIDDEN_FILE : FileType.FILE));
        fileInfo.setName(file.getName().getBaseName());
        fileInfo.setAbsolutePath(file.getName().getPath());
        return fileInfo;
    }
}
