package com.callevex.plugin.kafka.common;

import com.callevex.plugin.api.param.ResourcePluginParam;

/**
 * Kafka资源参数, address为bootstrap.servers
 */
public class KafkaResourcePluginParam extends ResourcePluginParam {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
