/*
 * Holds the reader's settings: the topic to subscribe to, and listenWaitTime, the number of
 * minutes without messages before reading stops; zero or less means keep listening.
 */
package com.callevex.plugin.collect.kafka.reader;

import com.callevex.plugin.api.param.DataPluginParam;

/**
 * kafka数据读取插件参数
 *
 */
public class KafkaReaderPluginParam extends DataPluginParam {

    private String topic;
    private int listenWaitTime;

    public String getTopic() {
        return topic;
    }

    public int getListenWaitTime() {
        return listenWaitTime;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setListenWaitTime(int listenWaitTime) {
        this.listenWaitTime = listenWaitTime;
    }
}
