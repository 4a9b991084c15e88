/*
 * Provides a pf4j plugin whose nested extension gives the platform a Kafka message resource. init
 * stores the connection parameters, and testConnect, resourceInfo and preview each read that
 * stored value. Each operation opens its own Admin and consumer clients through KafkaConnector and
 * closes them with try-with-resources. testConnect and preview turn failures into error
 * JsonResults, while resourceInfo throws BizException.
 */
package com.callevex.plugin.resource.kafka;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.common.exception.BizException;
import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.IResourcePlugin;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.util.PreviewBuilder;
import com.callevex.plugin.kafka.common.KafkaConnector;
import com.callevex.plugin.kafka.common.KafkaResourcePluginParam;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * Only hands the wrapper to the pf4j base class; the actual work is in the nested extension.
 */
public class KafkaResourcePlugin extends Plugin {

    public KafkaResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class KafkaIResourcePlugin extends MessageBoxWrapper implements IResourcePlugin, ExtensionPoint {

        /**
         * Null until init runs; replaced on every init call, so the instance's operations act on
         * the last parameters given.
         */
        private KafkaResourcePluginParam param;

        @Override
        public void init(PluginParam pluginParam) {
            // The cast throws ClassCastException for any PluginParam that is not a
            // KafkaResourcePluginParam, which pluginParamClass declares as the expected type.
            this.param = (KafkaResourcePluginParam) pluginParam;
        }

        @Override
        public JsonResult<?> testConnect() {
            try {
                try (Admin admin = KafkaConnector.getAdmin(param);) {
                    // get() blocks until the broker answers, so a bad address or auth failure
                    // surfaces here as an exception caught below.
                    admin.listConsumerGroups().all().get();
                    return JsonResult.OK("Kafka测试连接成功！");
                }
            } catch (Exception ex) {
                // Only the exception message is kept; its type and stack are dropped.
                return JsonResult.ERROR(ex.getMessage());
            }
        }

        @Override
        public Object resourceInfo() {
            try {
                try (
                        Admin admin = KafkaConnector.getAdmin(param);
                        KafkaConsumer<String, String> consumer = KafkaConnector.getConsumer(param);
                ) {
                    ListTopicsResult topics = admin.listTopics();
                    KafkaFuture<Collection<TopicListing>> listings = topics.listings();
                    List<JSONObject> children = new ArrayList<>();
                    // get() waits for the topic list; listTopics with default options leaves out
                    // internal topics.
                    listings.get().forEach(topicListing -> {
                        JSONObject queueInfo = new JSONObject();
                        queueInfo.put("name", topicListing.name());
                        queueInfo.put("type", "topic");
                        // subscribe replaces any earlier subscription, and unsubscribe below
                        // clears it before the next topic.
                        consumer.subscribe(Collections.singleton(topicListing.name()));
                        Map<MetricName, ? extends Metric> metrics = consumer.metrics();
                        for (Map.Entry<MetricName, ? extends Metric> metricNameEntry : metrics.entrySet()) {
                            // Metrics are keyed by name alone, so metrics that share a name but
                            // differ in group or tags overwrite each other, and the last one
                            // iterated wins.
                            queueInfo.put(metricNameEntry.getKey().name(), metricNameEntry.getValue().metricValue());
                        }
                        children.add(queueInfo);
                        consumer.unsubscribe();
                    });
                    return children;
                }
            } catch (Exception ex) {
                // Wraps only the message, so callers see a BizException whatever the underlying
                // Kafka error was.
                throw new BizException(ex.getMessage());
            }
        }

        @Override
        public Object preview(Map<String, String> params) {
            String topic = params.get("topic");
            PreviewBuilder builder = PreviewBuilder.builder();
            builder.start();
            List<String> list = new ArrayList<>();
            try {
                try (
                        Admin admin = KafkaConnector.getAdmin(param);
                        KafkaConsumer<String, String> consumer = KafkaConnector.getConsumer(param);
                ) {
                    DescribeTopicsResult describeTopicsResult = admin.describeTopics(Collections.singleton(topic));
                    // If the topic does not exist, get() throws, and control goes to the catch
                    // block, which returns an error result.
                    TopicDescription topicDescription = describeTopicsResult.allTopicNames().get().get(topic);
                    if (null != topicDescription) {
                        // Builds one TopicPartition per partition of the topic; for example, three
                        // partitions give topic-0, topic-1 and topic-2.
                        List<TopicPartition> partitions = topicDescription.partitions()
                                .stream().map(partitionInfo -> new TopicPartition(topic, partitionInfo.partition()))
                                .collect(Collectors.toList());
                        // assign fixes the partitions directly, with no consumer-group
                        // rebalancing.
                        consumer.assign(partitions);
                        // short poll so the assignment is active before seeking to the start
                        consumer.poll(Duration.ofMillis(1));
                        // seekToBeginning is applied lazily, so the reset offsets take effect on
                        // the next poll.
                        consumer.seekToBeginning(partitions);
                        // A single 100 ms poll, so a slow or empty topic can yield fewer than 20
                        // rows or none at all.
                        ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(100));
                        for (ConsumerRecord<String, String> record : records) {
                            list.add(record.value());
                            // Caps the preview at 20 values: if the poll returns 500 records, the
                            // loop stops right after adding the 20th.
                            if (list.size() >= 20) {
                                break;
                            }
                        }
                    }
                    builder.end();
                    // Rows are set after end(), and an empty list is passed when nothing arrived
                    // within the poll.
                    builder.rows(list);
                    return builder.toJsonResult();
                }
            } catch (Exception ex) {
                return JsonResult.ERROR(ex.getMessage());
            }
        }

        @Override
        public ResourceType resourceType() {
            return ResourceType.MESSAGE;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            // Must match the cast in init, or that cast fails at runtime.
            return KafkaResourcePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "KafkaResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            // Links the plugin to the controller whose endpoints drive init and the operations
            // above.
            return KafkaResourceApiController.class;
        }
    }
}
