/*
 * Builds a Kudu client from the plugin parameter's comma-separated master address string, trimming
 * each entry and dropping blank ones before handing the list to the client builder.
 */
package com.callevex.plugin.kudu.common;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.kudu.client.KuduClient;

public class KuduConnector {

    public static KuduClient of(KuduResourcePluginParam resourcePluginParam) {
        return new KuduClient.KuduClientBuilder(getAddresses(resourcePluginParam)).build();
    }

    private static List<String> getAddresses(KuduResourcePluginParam resourcePluginParam) {
        String[] arr = resourcePluginParam.getAddress().split(",");
        List<String> list = new ArrayList<>();
        for (String item : arr) {
            if (StrUtil.isNotBlank(item)) {
                list.add(item.trim());
            }
        }
        // An input such as " , " splits into two blank entries, leaves the list empty, and is
        // rejected here.
        if (list.size() == 0) {
            throw new IllegalArgumentException("kudu master地址不能为空!");
        }
        return list;
    }
}
