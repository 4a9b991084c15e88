/*
 * Integration tests that drive the Kafka and RabbitMQ plugins through TestHost against live
 * brokers, then check the results with the brokers' own client libraries. The helpers build the
 * flow JSON that the host runs: flow wraps resources and steps, mysqlReader seeds a MySQL table
 * and returns a reader step, and produce and queue put input on the brokers. A reader test needs
 * its messages to arrive after the reader is listening, so produce runs asynchronously with a
 * delay and is joined once the read returns. A writer test consumes or drains what the plugin
 * published and compares it with the two rows that mysqlReader seeded.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Kafka and RabbitMQ on the brokers of scripts/services.sh: resources, readers and writers.
 */
class MessagingTest {

    /**
     * Kafka address, overridable through the kafka.address system property. It is used in resource
     * params and by the test's own producer and consumer.
     */
    static final String KAFKA = System.getProperty("kafka.address", "127.0.0.1:9092");
    /**
     * RabbitMQ resource params as JSON, with an address taken from rabbitmq.address that carries
     * no amqp scheme. rabbitResourcePreviewsWithoutConsuming derives a variant with the scheme by
     * text replacement.
     */
    static final String RABBIT = "{\"address\": \"" + System.getProperty("rabbitmq.address", "127.0.0.1:5672")
            + "\", \"username\": \"dp\", \"password\": \"dp\", \"virtualHost\": \"/\"}";

    /**
     * resources is the inside of a JSON object, so callers pass "code": {...} pairs without
     * braces. The steps are joined with commas into the array in the order given.
     */
    static String flow(String resources, String... steps) {
        return "{\"flowCode\": \"FM\", \"taskCode\": \"T1\", \"jobCode\": \"J1\", \"resources\": {" + resources + "}, \"steps\": ["
                + String.join(", ", steps) + "]}";
    }

    /**
     * Recreates mq_src and inserts two rows, so each writer test expects exactly two messages, one
     * per row. The returned step reads the whole table with an empty column list and refers to
     * resource code db, which Databases.MYSQL.resource() must supply.
     */
    static String mysqlReader() throws Exception {
        Databases.MYSQL.table("mq_src", "id INT, name VARCHAR(20)");
        Databases.MYSQL.execute("INSERT INTO mq_src VALUES (1, 'a'), (2, 'b')");
        return "{\"plugin\": \"JDBCReaderPlugin\", \"params\": {\"resourceCode\": \"db\", \"readType\": \"FROM_TABLE\", \"table\": \"mq_src\", "
                + "\"updateType\": \"FULL_UPDATE\", \"dataType\": \"BATCH\", \"batchNum\": 10, \"columns\": []}}";
    }

    /** Sends the messages to a topic, after a pause when a reader must be listening first. */
    static CompletableFuture<Void> produce(String topic, long delayMillis, String... messages) {
        // runAsync returns at once. Any failure, including an interrupted sleep, is wrapped in
        // IllegalStateException and surfaces only when the caller calls get.
        return CompletableFuture.runAsync(() -> {
            Properties props = new Properties();
            props.put("bootstrap.servers", KAFKA);
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
                // The sleep comes after the producer is built but before the first send. A delay
                // of 8000 gives a reader started in parallel time to subscribe before any message
                // exists.
                Thread.sleep(delayMillis);
                for (String message : messages) {
                    // Waiting on each send keeps the messages in the given order. It also makes
                    // the future complete only after the broker has acknowledged every message.
                    producer.send(new ProducerRecord<>(topic, message)).get();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * A listenWaitTime of 1 makes the reader stop once no message arrives within that wait, which
     * is what lets TestHost.read return.
     */
    static String kafkaReader(String topic) {
        return "{\"plugin\": \"KafkaReaderPlugin\", \"params\": {\"resourceCode\": \"k\", \"topic\": \"" + topic + "\", \"listenWaitTime\": 1}}";
    }

    @Test
    void kafkaResource() throws Exception {
        // The topic name is unique per run, so records from earlier runs never appear.
        String topic = "res-" + System.nanoTime();
        // Sent synchronously with no delay, because the resource endpoints only inspect data that
        // already exists.
        produce(topic, 0, "{\"n\": 1}", "{\"n\": 2}").get();
        String param = "{\"address\": \"" + KAFKA + "\"}";
        assertTrue(TestHost.post("/KafkaResourcePlugin/testConnect", param).getBooleanValue("success"));
        JSONArray topics = TestHost.post("/KafkaResourcePlugin/getResourceMeta", param).getJSONArray("data");
        // The topic must be listed with more than two fields, so it carries more than its name.
        assertTrue(topics.stream().map(JSONObject.class::cast).anyMatch(t -> topic.equals(t.getString("name")) && t.size() > 2));
        JSONObject page = TestHost.post("/KafkaResourcePlugin/getTableData", "{\"param\": " + param + ", \"topic\": \"" + topic + "\"}")
                .getJSONObject("data").getJSONObject("data");
        // The preview rows are the raw message strings in send order, not parsed objects.
        assertEquals("[\"{\\\"n\\\": 1}\",\"{\\\"n\\\": 2}\"]", page.getJSONArray("rows").toString());
        // Port 9 on localhost accepts no broker connection, so testConnect must report failure
        // rather than throw.
        assertFalse(TestHost.post("/KafkaResourcePlugin/testConnect", "{\"address\": \"127.0.0.1:9\"}").getBooleanValue("success"));
    }

    /**
     * Each JSON message becomes a record of strings, a null field a NULL item; with listenWaitTime 1
     * the reader stops when idle.
     */
    @Test
    void kafkaReaderReadsUntilIdle() throws Exception {
        String topic = "rd-" + System.nanoTime();
        String resources = "\"k\": {\"params\": {\"address\": \"" + KAFKA + "\"}}";
        // The 8-second delay lets TestHost.read start the reader before the messages are sent. The
        // second message carries a null field.
        CompletableFuture<Void> sent = produce(topic, 8000, "{\"id\": 1, \"tags\": [\"x\"]}", "{\"id\": 2, \"note\": null}");
        List<JSONObject> records = TestHost.read(flow(resources, kafkaReader(topic)));
        sent.get();
        // Values become strings: the number 1 becomes "1", the array becomes its JSON text, and
        // the null note leaves no item.
        assertEquals(List.of("{\"id\":\"1\",\"tags\":\"[\\\"x\\\"]\"}", "{\"id\":\"2\"}"), records.stream().map(JSONObject::toString).toList());

        String bad = "bad-" + System.nanoTime();
        CompletableFuture<Void> badSent = produce(bad, 8000, "not json");
        // A payload that is not JSON aborts the read, and the exception message must include that
        // payload text.
        Exception e = assertThrows(Exception.class, () -> TestHost.read(flow(resources, kafkaReader(bad))));
        badSent.get();
        assertTrue(e.getMessage().contains("不可识别的数据：not json"), e.getMessage());
    }

    /** The producer takes the writer's acks setting. */
    @Test
    void kafkaWriterSendsJsonMessages() throws Exception {
        String topic = "wr-" + System.nanoTime();
        // Captures logback events from ProducerConfig, which logs the producer's configuration
        // when the writer builds its producer. That is how the acks value is observed.
        ListAppender<ILoggingEvent> config = new ListAppender<>();
        config.start();
        ((Logger) LoggerFactory.getLogger(ProducerConfig.class)).addAppender(config);
        TestHost.run(flow(Databases.MYSQL.resource() + ", \"k\": {\"params\": {\"address\": \"" + KAFKA + "\"}}", mysqlReader(),
                "{\"plugin\": \"KafkaWriterPlugin\", \"params\": {\"resourceCode\": \"k\", \"topic\": \"" + topic
                        + "\", \"columns\": [{\"columnName\": \"name\"}]}}"));
        Properties props = new Properties();
        props.put("bootstrap.servers", KAFKA);
        // A fresh group with earliest reset reads the topic from its start, so messages written
        // before subscribing are seen.
        props.put("group.id", "test-" + topic);
        props.put("auto.offset.reset", "earliest");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            // Polls at most 20 times for 500 ms each, about 10 seconds, and stops as soon as two
            // messages are in.
            for (int i = 0; i < 20 && values.size() < 2; i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    values.add(record.value());
                }
            }
        }
        // Only the configured name column reaches each message, so mq_src's id column is left out.
        assertEquals(List.of("{\"name\":\"a\"}", "{\"name\":\"b\"}"), values);
        assertTrue(config.list.stream().anyMatch(e -> e.getFormattedMessage().contains("acks = 1")));
    }

    static Connection rabbit() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://" + System.getProperty("rabbitmq.address", "127.0.0.1:5672"));
        factory.setUsername("dp");
        factory.setPassword("dp");
        return factory.newConnection();
    }

    static void queue(String queue, String... messages) throws Exception {
        try (Connection connection = rabbit(); Channel channel = connection.createChannel()) {
            // Deleting first drops leftovers from earlier runs, so the queue holds exactly the
            // messages published below.
            channel.queueDelete(queue);
            // Declared durable, not exclusive and not auto-deleted, so the queue outlives this
            // short connection.
            channel.queueDeclare(queue, true, false, false, null);
            for (String message : messages) {
                // Publishing on the default exchange with the queue name as routing key delivers
                // straight to that queue.
                channel.basicPublish("", queue, null, message.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void rabbitResourcePreviewsWithoutConsuming() throws Exception {
        queue("mq.res", "{\"n\": 1}", "{\"n\": 2}");
        assertTrue(TestHost.post("/RabbitMQResourcePlugin/testConnect", RABBIT).getBooleanValue("success"));
        String withScheme = RABBIT.replace("\"address\": \"", "\"address\": \"amqp://");
        JSONObject queue = null;
        // Retries up to 40 times, 500 ms apart, until the listing shows mq.res holding both
        // messages.
        for (int i = 0; i < 40 && (queue == null || queue.getIntValue("total") != 2); i++) {
            Thread.sleep(500);
            // the listing fails while the management API has no statistics of a new queue yet
            JSONArray queues = TestHost.post("/RabbitMQResourcePlugin/getResourceMeta", "{\"param\": " + withScheme + "}")
                    .getJSONArray("data");
            queue = queues == null ? null : queues.stream().map(JSONObject.class::cast).filter(q -> "mq.res".equals(q.getString("name")))
                    .findFirst().orElse(null);
        }
        // The entry reports two messages, none unacknowledged and no consumers.
        assertEquals(Map.of("name", "mq.res", "total", 2, "unack", 0, "consumer", 0), queue);
        // The preview must work both with and without a scheme in the address. Both passes still
        // see both rows, which shows the preview does not consume them.
        for (String param : List.of(RABBIT, withScheme)) {
            JSONArray rows = TestHost.post("/RabbitMQResourcePlugin/getTableData", "{\"param\": " + param + ", \"queue\": \"mq.res\"}")
                    .getJSONObject("data").getJSONObject("data").getJSONArray("rows");
            assertEquals("[{\"data\":\"{\\\"n\\\": 1}\"},{\"data\":\"{\\\"n\\\": 2}\"}]", rows.toString());
        }
        JSONObject denied = TestHost.post("/RabbitMQResourcePlugin/getResourceMeta", "{\"param\": " + RABBIT.replace("\"password\": \"dp\"",
                "\"password\": \"wrong\"") + "}");
        assertFalse(denied.getBooleanValue("success"));
        // Bad credentials must make the listing report failure with status 500, not an empty list.
        assertEquals(500, denied.getIntValue("status"), denied.toString());
    }

    /** Each JSON message becomes a record and is acknowledged; with listenWaitTime 1 the reader stops when idle. */
    @Test
    void rabbitReaderReadsAndAcknowledges() throws Exception {
        queue("mq.read", "{\"id\": 1}", "{\"id\": 2}");
        List<JSONObject> records = TestHost.read(flow("\"q\": {\"params\": " + RABBIT + "}", "{\"plugin\": \"RabbitMQReaderPlugin\", "
                + "\"params\": {\"resourceCode\": \"q\", \"queue\": \"mq.read\", \"listenWaitTime\": 1}}"));
        // As with Kafka, numeric values arrive as strings.
        assertEquals(List.of("{\"id\":\"1\"}", "{\"id\":\"2\"}"), records.stream().map(JSONObject::toString).toList());
        try (Connection connection = rabbit(); Channel channel = connection.createChannel()) {
            // A count of zero shows that the reader acknowledged every message it read.
            assertEquals(0, channel.messageCount("mq.read"));
        }
    }

    @Test
    void rabbitWriterPublishesJson() throws Exception {
        try (Connection connection = rabbit(); Channel channel = connection.createChannel()) {
            // Removes earlier output so the drain below sees only this run's messages. The writer
            // has to declare the queue itself.
            channel.queueDelete("mq.write");
        }
        TestHost.run(flow(Databases.MYSQL.resource() + ", \"q\": {\"params\": " + RABBIT + "}", mysqlReader(),
                "{\"plugin\": \"RabbitMQWriterPlugin\", \"params\": {\"resourceCode\": \"q\", \"queue\": \"mq.write\", "
                        + "\"columns\": [{\"columnName\": \"id\"}]}}"));
        List<String> messages = new ArrayList<>();
        try (Connection connection = rabbit(); Channel channel = connection.createChannel()) {
            // basicGet with autoAck true removes each message as it reads it, and returns null
            // once the queue is empty, which ends the loop.
            for (GetResponse response; (response = channel.basicGet("mq.write", true)) != null; ) {
                messages.add(new String(response.getBody(), StandardCharsets.UTF_8));
            }
        }
        // One message per mq_src row, each holding only the id column as a string.
        assertEquals(List.of("{\"id\":\"1\"}", "{\"id\":\"2\"}"), messages);
    }
}
