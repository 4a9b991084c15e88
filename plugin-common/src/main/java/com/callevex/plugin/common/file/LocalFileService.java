/*
 * File source on the local disk. connect only checks that dir is an existing directory, and
 * disconnect does nothing. Transfers and deletes are plain copies and removals through Hutool's
 * FileUtil.
 */
package com.callevex.plugin.common.file;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileService extends AbstractFileService {


    public LocalFileService(FileResourceConfig config) {
        super(config);
    }

    @Override
    public void connect() throws Exception {
        //校验路径是否存在且是否是目录
        File dir = new File(this.dir);
        if (!dir.exists()) {
            throw new IllegalArgumentException(this.dir + "不存在");
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(this.dir + "不是目录");
        }
    }

    @Override
    public void disconnect() throws Exception {
    }

    @Override
    public boolean uploadFile(String fileServerWorkingPath, String remoteFileName, File dataFile) throws Exception {
        File dest = new File(fileServerWorkingPath, remoteFileName);
        // The copy overwrites an existing target, and success is judged by whether the target
        // exists afterwards.
        dest = FileUtil.copy(dataFile, dest, true);
        return dest.exists();
    }

    @Override
    public boolean deleteFile(String filePath) throws Exception {
        return FileUtil.del(filePath);
    }

    @Override
    public List<FileInfo> listFile() {
        File file = new File(dir);
        List<FileInfo> list = new ArrayList<>();
        //如果指向一个目录
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles(filter);
            if (null != subFiles) {
                for (File sub : subFiles) {
                    list.add(buildFileInfo(sub));
                }
            }
        } else {
            //文件，则尝试匹配
            if (filter.accept(file.getParentFile(), file.getName())) {
                list.add(this.buildFileInfo(file));
            }
        }
        return list;
    }

    @Override
    public void downloadFile(String srcFilePath, String destFilePath) throws Exception {
        FileUtil.copy(srcFilePath, destFilePath, true);
    }

    private FileInfo buildFileInfo(File file) {
        FileInfo fileInfo = new FileInfo();
        // Directories are checked first, so a hidden directory is still typed DIRECTORY.
        fileInfo.setType(file.isDirectory() ? FileType.DIRECTORY : (file.isHidden() ? FileType.HIDDEN_FILE : FileType.FILE));
        fileInfo.setName(file.getName());
        fileInfo.setAbsolutePath(file.getAbsolutePath());
        return fileInfo;
    }
}
