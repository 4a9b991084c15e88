/*
 * Connection settings a Redis connector reads once, at construction. The server type picks the
 * implementation, and that implementation parses the address and password.
 */
package com.callevex.plugin.redis.common;

import com.callevex.plugin.api.param.ResourcePluginParam;

public class RedisResourcePluginParam extends ResourcePluginParam {
    private RedisServerType serverType;
    private String address;
    /**
     * The sentinel and cluster connectors treat a blank password as no password.
     */
    private String password;

    public RedisServerType getServerType() {
        return this.serverType;
    }

    public String getAddress() {
        return this.address;
    }

    public String getPassword() {
        return this.password;
    }

    public void setServerType(RedisServerType serverType) {
        this.serverType = serverType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
