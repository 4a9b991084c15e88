/*
 * Request body for the controller's endpoints. param supplies the connection settings passed to
 * init, and queue names the queue to preview. getTableData forwards page and pageSize as strings.
 */
package com.callevex.plugin.resource.rabbit.model;

import com.callevex.plugin.rabbit.common.RabbitMQResourcePluginParam;

public class RabbitMQApiQueryModel {
    // 连接参数
    private RabbitMQResourcePluginParam param;
    // 队列名称
    private String queue;
    // 执行的sql
    private String execSql;
    // 请求的页码
    private int page;
    // 每页的大小
    private int pageSize = 20;

    public RabbitMQResourcePluginParam getParam() {
        return param;
    }

    public String getQueue() {
        return queue;
    }

    public String getExecSql() {
        return execSql;
    }

    public int getPage() {
        return page;
    }

    /**
     * pageSize is 20 unless the request sets it. page has no initializer, so it defaults to 0.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setParam(RabbitMQResourcePluginParam param) {
        this.param = param;
    }

    public void setQueue(String queue) {
        this.queue = queue;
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
