/*
 * Holds the reader's settings: the queue to consume and the listen wait time, which the reader
 * treats as an idle cutoff in minutes or, at zero or below, as never-ending listening.
 */
package com.callevex.plugin.collect.rabbitmq.reader;

import com.callevex.plugin.api.param.DataPluginParam;

public class RabbitMQReaderPluginParam extends DataPluginParam {

    /**
     * 队列名
     */
    private String queue;

    /**
     * 监听等待时间，小于等于0表示持续监听，其它以分钟为单位
     */
    private int listenWaitTime;

    public String getQueue() {
        return queue;
    }

    public int getListenWaitTime() {
        return listenWaitTime;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public void setListenWaitTime(int listenWaitTime) {
        this.listenWaitTime = listenWaitTime;
    }
}
