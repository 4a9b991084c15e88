package com.callevex.plugin.kudu.common;

import com.callevex.plugin.api.param.ResourcePluginParam;

/**
 * Kudu资源参数, address为逗号分隔的master地址
 */
public class KuduResourcePluginParam extends ResourcePluginParam {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
