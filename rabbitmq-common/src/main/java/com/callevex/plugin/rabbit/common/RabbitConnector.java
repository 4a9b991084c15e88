/*
 * Builds RabbitMQ client connection factories from a plugin's resource parameters: one overload
 * looks those parameters up in the plugin context by resource code and delegates to the other,
 * which turns the address into an AMQP URI and applies credentials and virtual host.
 */
package com.callevex.plugin.rabbit.common;

import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.api.PluginContext;
import com.rabbitmq.client.ConnectionFactory;

import java.net.URI;

public class RabbitConnector {

    public static ConnectionFactory connectionFactory(PluginContext context, String resourceCode) {
        RabbitMQResourcePluginParam param = context.resourcePluginParam(RabbitMQResourcePluginParam.class,
                resourceCode);
        return connectionFactory(param);
    }

    public static ConnectionFactory connectionFactory(RabbitMQResourcePluginParam param) {
        try {
            String uri = param.getAddress();
            if (uri.contains(String.valueOf(ConnectionFactory.DEFAULT_AMQP_OVER_SSL_PORT))) {
                if (!uri.startsWith("amqps://")) {
                    uri = "amqps://" + uri;
                }
            } else {
                if (!uri.startsWith("amqp://")) {
                    uri = "amqp://" + uri;
                }
            }
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(new URI(uri));
            // Blank values are skipped, so credentials parsed from the URI or the factory defaults
            // remain.
            if (StrUtil.isNotBlank(param.getUsername())) {
                factory.setUsername(param.getUsername());
            }
            if (StrUtil.isNotBlank(param.getPassword())) {
                factory.setPassword(param.getPassword());
            }
            factory.setVirtualHost(param.getVirtualHost());
            return factory;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
