/*
 * File source on an FTP server, built on one Apache Commons Net client. connect opens the session
 * and logs in, then upload, list, delete and download run against that session, and disconnect
 * closes it. Uploads first create each directory level and change into the target directory.
 * Listing filters names through the shared filter.
 */
package com.callevex.plugin.common.file;

import cn.hutool.core.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpFileService extends AbstractFileService {

    private static final Logger log = LoggerFactory.getLogger(FtpFileService.class);

    private final FTPClient client;

    public FtpFileService(FileResourceConfig config) {
        super(config);
        this.client = new FTPClient();
    }

    /**
     * Passive mode makes the client open the data connections. Binary type sends bytes unchanged,
     * with no line-ending conversion. The control encoding is set first, as the client takes it
     * only before it connects.
     */
    @Override
    public void connect() throws Exception {
        client.setControlEncoding(StandardCharsets.UTF_8.name());
        client.connect(address, port);
        client.enterLocalPassiveMode();
        // A rejected login raises an error that carries the server's reply text, rather than
        // leaving a connected but unauthenticated client.
        if (!client.login(username, password)) {
            throw new IllegalStateException("ftp[" + address + "]登录失败: " + client.getReplyString().trim());
        }
        client.setFileType(FTP.BINARY_FILE_TYPE);
        log.info("ftp[{}]连接成功.", address);
    }

    @Override
    public boolean uploadFile(String fileServerWorkingPath, String remoteFileName, File dataFile) throws Exception {
        this.makeSureDirExists(fileServerWorkingPath);
        // The file is stored under a name relative to the working directory, so the upload only
        // runs when the change of directory succeeds; otherwise false is returned and nothing is
        // sent.
        if (client.changeWorkingDirectory(fileServerWorkingPath)) {
            try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(dataFile.toPath()))) {
                return client.storeFile(remoteFileName, bis);
            }
        } else {
            log.warn("切换目录[{}]失败", fileServerWorkingPath);
            return false;
        }
    }

    private void makeSureDirExists(String ftpServerWorkingPath) throws Exception {
        //以/或者\开头，则为绝对路径，否则为相对路径
        boolean absolute = ftpServerWorkingPath.startsWith("/") || ftpServerWorkingPath.startsWith("\\");
        //通过\或者/来拆分子路径
        String[] parts = ftpServerWorkingPath.split("[\\\\/]");
        String base = absolute ? "/" : "";
        //逐个创建枝叶目录
        for (String part : parts) {
            // Blank parts from leading or doubled separators are skipped. For example, "/data\out"
            // gives parts "", "data" and "out", and builds "/data/" then "/data/out/".
            // makeDirectory's result is ignored, so levels that already exist do no harm.
            if (StrUtil.isNotBlank(part)) {
                base = base + part + "/";
                client.makeDirectory(base);
            }
        }
    }

    @Override
    public boolean deleteFile(String filePath) throws Exception {
        return client.deleteFile(filePath);
    }

    @Override
    public List<FileInfo> listFile() {
        List<FileInfo> list = new ArrayList<>();
        try {
            // The filter gets a null directory, which the shared lambda never reads; any listing
            // error is rethrown unchecked.
            FTPFile[] subFiles = client.listFiles(dir, file -> filter.accept(null, file.getName()));
            for (FTPFile subFile : subFiles) {
                list.add(buildFileInfo(dir, subFile));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    @Override
    public void downloadFile(String srcFilePath, String destFilePath) throws Exception {
        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(destFilePath)))) {
            // A false result from the server becomes an exception with its reply text, and the
            // output stream is closed either way.
            if (!client.retrieveFile(srcFilePath, bos)) {
                throw new IllegalStateException("ftp[" + address + "]下载失败: " + client.getReplyString().trim());
            }
        }
    }

    @Override
    public void disconnect() throws Exception {
        // Only a connected client is closed, so this can run after a failed or skipped connect.
        if (client.isConnected()) {
            client.disconnect();
        }
    }

    private FileInfo buildFileInfo(String dir, FTPFile file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setType(file.isDirectory() ? FileType.DIRECTORY : FileType.FILE);
        fileInfo.setName(file.getName());
        fileInfo.setAbsolutePath(dir + "/" + file.getName());
        return fileInfo;
    }
}
