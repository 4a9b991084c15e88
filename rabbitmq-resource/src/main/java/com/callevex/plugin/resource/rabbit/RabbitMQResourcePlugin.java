/*
 * Registers a pf4j plugin whose extension lets the host inspect a RabbitMQ broker. init stores the
 * connection parameters and builds an AMQP connection factory; testConnect uses that factory.
 * resourceInfo and preview instead call the broker's HTTP management API, whose URL getClientUrl
 * derives from the AMQP address. init must run before any other call, because param and factory
 * start out null. Listing queues throws BizException on failure, while testing and previewing log
 * through mb and report failure inside the returned JsonResult.
 */
package com.callevex.plugin.resource.rabbit;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.callevex.common.exception.BizException;
import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.IResourcePlugin;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.util.PreviewBuilder;
import com.callevex.plugin.rabbit.common.RabbitConnector;
import com.callevex.plugin.rabbit.common.RabbitMQResourcePluginParam;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class RabbitMQResourcePlugin extends Plugin {

    public RabbitMQResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * The nested static class is the pf4j extension. Its two fields hold the state for one
     * configured broker, and each init call overwrites them.
     */
    @Extension
    public static class RabbitMQIResourcePlugin extends MessageBoxWrapper implements IResourcePlugin, ExtensionPoint {

        private RabbitMQResourcePluginParam param;
        private ConnectionFactory factory;

        @Override
        public void init(PluginParam param) {
            // The cast needs a RabbitMQResourcePluginParam; any other PluginParam subtype fails
            // here with ClassCastException.
            this.param = (RabbitMQResourcePluginParam) param;
            factory = RabbitConnector.connectionFactory(this.param);
        }

        /**
         * Opens a new AMQP connection on every call. The caller owns it and must close it, as
         * testConnect does with try-with-resources.
         */
        public Connection getConnector() throws Exception {
            return factory.newConnection();
        }

        @Override
        public JsonResult<?> testConnect() {
            boolean success = true;
            String msg = "连接成功";
            // Resources close in reverse order, channel first and then connection, even when an
            // exception is thrown.
            try (Connection connection = getConnector();
                 Channel channel = connection.createChannel()) {
                // Reading the channel number only touches the open channel. Success means a
                // connection and a channel could both be opened.
                channel.getChannelNumber();
            } catch (Exception e) {
                mb.writeExceptionLog(e);
                success = false;
                msg = "连接失败，原因是：" + e.getMessage();
            }
            JsonResult<?> result = new JsonResult<>();
            result.setSuccess(success);
            result.setMsg(msg);
            return result;
        }


        private String getClientUrl(){
            String addr = param.getAddress();
            addr = addr.replace("amqps://", "");
            addr = addr.replace("amqp://", "");
            if(addr.contains("5672")){
                addr = "http://" + addr.replace("5672", "15672");
            }else{
                addr = "https://" + addr.replace("5671", "15671");
            }
            addr = addr + "/api";
            return addr;
        }

        /**
         * Lists queues with a GET on /api/queues/, using basic auth from the stored parameters. A
         * blank body yields an empty list. Any other body must parse as a JSON array, or the parse
         * exception propagates to resourceInfo.
         */
        private List<QueueInfo> getQueues() {
            HttpRequest req = HttpUtil.createGet(this.getClientUrl() + "/queues/");
            req.basicAuth(param.getUsername(), param.getPassword());
            List<QueueInfo> list = new ArrayList<>();

            /** 响应示例
             * [
             *   {
             *     "name": "test_queue",
             *     "vhost": "/", // 虚拟主机
             *     "durable": true, // 队列是否持久化
             *     "auto_delete": false, // 队列是否在最后一个消费者离开时自动删除
             *     "arguments": {}, // 队列的附加参数
             *     "state": "running", // 队列状态
             *     "messages": 0, // 队列中的消息总数
             *     "messages_unacknowledged": 0, // 队列中待确认的消息数
             *     "consumers": 0 // 队列中的消费者数量
             *   }
             * ]
             */
            try (HttpResponse resp = req.execute()) {
                String content = resp.body();
                if (StrUtil.isNotBlank(content)) {
                    JSONArray arr = JSONArray.parseArray(content);
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject queue = arr.getJSONObject(i);
                        QueueInfo queueInfo = new QueueInfo();
                        queueInfo.setName(queue.getString("name"));

                        // These keys follow the response sample above: messages,
                        // messages_unacknowledged and consumers.
                        queueInfo.setTotal(queue.getLong("messages"));
                        queueInfo.setUnack(queue.getLong("messages_unacknowledged"));
                        queueInfo.setConsumerCount(queue.getInteger("consumers"));
                        list.add(queueInfo);
                    }
                }
            }

            return list;
        }

        /**
         * 获得RabbitMQ的所有队列列表,返回可能存在的消息总量,异常会封装到 BizException 中抛出
         */
        @Override
        public Object resourceInfo() {
            // Any HTTP or parsing failure is rethrown as BizException, with only the original
            // message passed on.
            try {
                List<QueueInfo> queues = getQueues();
                if (CollUtil.isNotEmpty(queues)) {
                    List<JSONObject> children = new ArrayList<>();
                    for (QueueInfo queue : queues) {
                        JSONObject queueInfo = new JSONObject();
                        queueInfo.put("name", queue.getName());
                        queueInfo.put("total", queue.getTotal());
                        queueInfo.put("unack", queue.getUnack());
                        queueInfo.put("consumer", queue.getConsumerCount());
                        children.add(queueInfo);
                    }
                    return children;
                } else {
                    return Collections.emptyList();
                }
            } catch (Exception e) {
                throw new BizException(e.getMessage());
            }
        }


        /**
         * Fetches up to 20 messages from the queue in the configured virtual host, using the
         * management API's get endpoint. With ackmode ack_requeue_true the broker puts the fetched
         * messages back on the queue, so previewing does not consume them.
         */
        private List<JSONObject> get(String queue) throws Exception {
            Map<String, Object> body = new HashMap<>();
            body.put("count", 20);
            body.put("ackmode", "ack_requeue_true");
            body.put("encoding", "auto");

            // Both path segments are URL-encoded, so the default virtual host "/" becomes "%2F".
            String vhost = URLEncoder.encode(param.getVirtualHost(), StandardCharsets.UTF_8.name());
            // URLEncoder turns spaces into "+", which a URL path reads literally, so they are
            // rewritten as "%20". For example, a queue "my q" becomes "my%20q".
            String queueName = URLEncoder.encode(queue, StandardCharsets.UTF_8.name()).replace("+", "%20");
            HttpRequest req = HttpUtil.createPost(this.getClientUrl() + "/queues/" + vhost + "/" + queueName + "/get");
            req.basicAuth(param.getUsername(), param.getPassword());
            req.body(JSON.toJSONString(body));

            /** 响应示例
             * [
             *   {
             *     "payload_encoding": "string",
             *     "payload": "Hello, RabbitMQ!", // 消息内容
             *     "routing_key": "routing_key", // 路由key
             *     "exchange": "", // 交换机
             *     "message_count": 0,
             *     "properties": { // 消息属性
             *       "delivery_mode": 1,
             *       "headers": {}
             *     }
             *   }
             * ]
             */

            List<JSONObject> list = new ArrayList<>();
            try (HttpResponse response = req.execute()) {
                String resp = response.body();
                if (StrUtil.isNotBlank(resp)) {
                    JSONArray arr = JSONArray.parseArray(resp);
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String payload = obj.getString("payload");
                        // Each message is rebuilt as an object holding only its payload under
                        // "data", which drops the routing key, exchange and properties.
                        obj = new JSONObject();
                        obj.put("data", payload);
                        list.add(obj);
                    }
                }
            }

            return list;
        }

        /**
         * Reads only the "queue" entry of params and returns the fetched payloads as
         * PreviewBuilder rows; nothing is added between start and end. Failures, including a
         * missing queue name, are logged and returned as an error JsonResult rather than thrown.
         */
        @Override
        public Object preview(Map<String, String> params) {
            try {
                PreviewBuilder builder = PreviewBuilder.builder();
                builder.start();
                String queue = params.get("queue");
                builder.end();
                builder.rows(this.get(queue));
                return builder.toJsonResult();
            } catch (Exception e) {
                mb.writeExceptionLog(e);
                return JsonResult.ERROR("数据预览失败，原因是：" + e.getMessage());
            }
        }

        /**
         * Fixed descriptors for this plugin: a message-type resource, its parameter class, the
         * name of its configuration form component, and the controller class that serves its API.
         */
        @Override
        public ResourceType resourceType() {
            return ResourceType.MESSAGE;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return RabbitMQResourcePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "RabbitMQResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            return RabbitMQResourceApiController.class;
        }

    }

}
