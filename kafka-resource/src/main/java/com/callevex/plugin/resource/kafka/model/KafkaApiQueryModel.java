/*
 * Request body for the topic preview endpoint, pairing the Kafka connection parameters with the
 * name of the topic to read. It is a plain mutable holder.
 */
package com.callevex.plugin.resource.kafka.model;

import com.callevex.plugin.kafka.common.KafkaResourcePluginParam;

public class KafkaApiQueryModel {

    private KafkaResourcePluginParam param;
    private String topic;

    public KafkaResourcePluginParam getParam() {
        return param;
    }

    public String getTopic() {
        return topic;
    }

    public void setParam(KafkaResourcePluginParam param) {
        this.param = param;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
