/*
 * Holds a RabbitMQ resource's address, login and virtual host on top of the fields of
 * ResourcePluginParam; each is a plain property with no default or check, so an unset one stays
 * null.
 */
package com.callevex.plugin.rabbit.common;

import com.callevex.plugin.api.param.ResourcePluginParam;

/**
 * RabbitMQ资源参数
 */
public class RabbitMQResourcePluginParam extends ResourcePluginParam {

    private String address;

    private String username;

    private String password;

    private String virtualHost;

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }
}
