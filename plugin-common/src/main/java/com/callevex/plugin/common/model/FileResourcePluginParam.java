/*
 * Extends the common resource plugin parameters with a file resource configuration, so a
 * file-based resource carries its file settings alongside the shared fields.
 */
package com.callevex.plugin.common.model;

import com.callevex.plugin.api.param.ResourcePluginParam;
import com.callevex.plugin.common.file.FileResourceConfig;

public class FileResourcePluginParam extends ResourcePluginParam {

    private FileResourceConfig fileResourceConfig;

    public FileResourceConfig getFileResourceConfig() {
        return fileResourceConfig;
    }

    public void setFileResourceConfig(FileResourceConfig fileResourceConfig) {
        this.fileResourceConfig = fileResourceConfig;
    }

}
