/*
 * Holds the writer's own settings on top of the common data-plugin ones: the Redis key to write to
 * and an optional list of columns to keep.
 */
package com.callevex.plugin.collect.redis.writer;

import com.callevex.plugin.api.param.DataPluginParam;

import java.util.List;

public class RedisWriterPluginParam extends DataPluginParam {


    private String key;

    private List<String> fields;

    public String getKey() {
        return key;
    }
    public List<String> getFields() {
        return fields;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
