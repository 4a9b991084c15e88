/*
 * Holds the inputs of a paged query against a file resource: the plugin parameters, the file, an
 * SQL string to run and the page position, exposed through plain getters and setters with no
 * checks.
 */
package com.callevex.plugin.resource.file;

import com.callevex.plugin.common.model.FileResourcePluginParam;

public class FileApiQueryModel {
    private FileResourcePluginParam param;
    private String file;
    private String execSql;
    private int page;
    /**
     * Defaults to 20 rows per page when no size is set, while page defaults to 0.
     */
    private int pageSize = 20;

    public FileResourcePluginParam getParam() {
        return param;
    }

    public String getFile() {
        return file;
    }

    public String getExecSql() {
        return execSql;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setParam(FileResourcePluginParam param) {
        this.param = param;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setExecSql(String execSql) {
        this.execSql = execSql;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
