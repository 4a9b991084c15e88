/*
 * Holds the writer's settings: the topic each record is sent to and the optional column list whose
 * names restrict which record fields are written, where a null or empty list means all fields.
 */
package com.callevex.plugin.collect.kafka.writer;

import com.callevex.plugin.api.param.DataPluginParam;
import com.callevex.plugin.common.model.WriteColumn;

import java.util.List;

public class KafkaWriterPluginParam extends DataPluginParam {

    /**
     * 输出Topic
     */
    private String topic;

    /**
     * 源字段列表
     */
    private List<WriteColumn> columns;

    public String getTopic() {
        return topic;
    }

    public List<WriteColumn> getColumns() {
        return columns;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setColumns(List<WriteColumn> columns) {
        this.columns = columns;
    }
}
