/*
 * Builds Kafka admin, producer and consumer clients from the address in a
 * KafkaResourcePluginParam, creating a new client on every call with no shared state. The producer
 * and consumer use string serializers for both keys and values, and the consumer takes its
 * settings from a private helper. Callers own each returned client.
 */
package com.callevex.plugin.kafka.common;

import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * @Description 用于连接kafka
 */
public class KafkaConnector {

    /**
     * 获取Admin对象
     */
    public static Admin getAdmin(KafkaResourcePluginParam kafkaResourcePluginParam) {
        Properties props = new Properties();
        props.put("bootstrap.servers", kafkaResourcePluginParam.getAddress());
        return Admin.create(props);
    }

    /**
     * 获取生产者
     */
    public static KafkaProducer<String,String> getProducer(KafkaResourcePluginParam kafkaResourcePluginParam) {
        Properties props = new Properties();
        props.put("bootstrap.servers", kafkaResourcePluginParam.getAddress());
        // The producer waits up to one millisecond so that sends can be batched together.
        props.put("linger.ms", 1);
        // A send counts as acknowledged once the partition leader writes it, without waiting for
        // replicas.
        props.put("acks", "1");
        return new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    /**
     * 获取消费者
     */
    public static KafkaConsumer<String,String> getConsumer(KafkaResourcePluginParam kafkaResourcePluginParam) {
        return new KafkaConsumer<>(getConsumerProperties(kafkaResourcePluginParam), new StringDeserializer(), new StringDeserializer());
    }

    /**
     * @Description 配置消费者
     */
    private static Properties getConsumerProperties(KafkaResourcePluginParam kafkaResourcePluginParam){
        //设置配置属性
        Properties properties = new Properties();
        properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaResourcePluginParam.getAddress());
        // Every consumer built here joins this one fixed group, so consumers of the same topic
        // split its partitions between them.
        properties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, "datapass-kafka-consumer");
        // With auto commit off, offsets advance only when the caller commits them.
        properties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        return properties;
    }
}
