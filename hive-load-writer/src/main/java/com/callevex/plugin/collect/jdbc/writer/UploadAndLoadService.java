/*
 * Uploads one local CSV file through the file service built from the Hive server config, under a
 * random name in the configured directory, then runs HiveLoadDataService on that server path and
 * can delete the uploaded copy afterwards. The writer creates one instance per file, calls
 * doService for the remote work, and calls doClean only after doService succeeds to remove the
 * local file.
 */
package com.callevex.plugin.collect.jdbc.writer;

import cn.hutool.core.util.IdUtil;

import com.callevex.plugin.common.file.AbstractFileService;
import com.callevex.plugin.common.file.FileResourceConfig;
import com.callevex.plugin.common.file.FileServiceFactory;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传操作
 */
public class UploadAndLoadService {

    private static final Logger log = LoggerFactory.getLogger(UploadAndLoadService.class);

    private final File dataFile;
    private final HiveLoadDataWriterPluginParam param;
    private final AbstractFileService fileService;
    private final String fileName;

    private final AbstractDBResourcePlugin dbiResourcePlugin;
    private final FileResourceConfig fileResourceConfig;

    public UploadAndLoadService(AbstractDBResourcePlugin dbiResourcePlugin,
                                File dataFile,
                                HiveLoadDataWriterPluginParam param,
                                FileResourceConfig hiveServerConfig) {
        this.dbiResourcePlugin = dbiResourcePlugin;
        this.dataFile = dataFile;
        this.param = param;
        this.fileResourceConfig = hiveServerConfig;
        this.fileService = FileServiceFactory.get(this.fileResourceConfig);
        // A fresh UUID name per instance keeps uploads from different runs or files from
        // overwriting each other on the server.
        this.fileName = IdUtil.fastUUID() + ".csv";
    }

    public void doService() throws Exception {
        this.fileService.connect();
        boolean uploadSuccess = this.fileService.uploadFile(this.fileResourceConfig.getDir(), this.fileName, this.dataFile);
        if (uploadSuccess) {
            log.info("[{}]成功上传到目录[{}]下，文件名是{}", this.dataFile.getName(), this.fileResourceConfig.getDir(), this.fileName);
            // A separator is added only when the directory lacks a trailing slash or backslash:
            // both "/data/in" and "/data/in/" give "/data/in/x.csv".
            String path = this.fileResourceConfig.getDir() + (this.fileResourceConfig.getDir().endsWith("/") || this.fileResourceConfig.getDir().endsWith("\\") ? "" : "/") + this.fileName;
            HiveLoadDataService hiveLoadDataService = new HiveLoadDataService(dbiResourcePlugin, this.param.getTable(), this.param.isOverride(), path);
            // A failed load propagates from here, so the uploaded file is not deleted.
            hiveLoadDataService.loadData();
            log.info("数据导入成功");
            if (this.param.isDeleteDataFile()) {
                log.info("删除源数据文件:{}", path);
                // A failed delete is only logged; the load still counts as done.
                boolean deleteSuccess = fileService.deleteFile(path);
                if (deleteSuccess) {
                    log.info("源数据文件删除成功");
                } else {
                    log.info("源数据文件删除失败");
                }
            }

        } else {
            log.warn("[{}]文件上传失败", this.dataFile.getName());
            // Disconnects here because the throw skips the disconnect at the end of the method.
            this.fileService.disconnect();
            throw new IllegalStateException("[" + this.dataFile.getName() + "]文件上传失败");
        }
        this.fileService.disconnect();
    }

    public void doClean() {
        this.dataFile.delete();
    }

}
