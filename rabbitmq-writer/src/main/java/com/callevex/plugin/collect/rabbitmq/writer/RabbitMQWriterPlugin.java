/*
 * Publishes each incoming record as a UTF-8 JSON message to a RabbitMQ queue, as a PF4J extension.
 * init must run first: it opens the connection and channel, builds the optional column filter and
 * may declare the queue. write then serializes each record and reports INSERT, ERROR or OMIT for
 * it. end sets the stop flag before closing the channel and then the connection, so any write that
 * arrives afterwards is omitted rather than published.
 */
package com.callevex.plugin.collect.rabbitmq.writer;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.AbstractDataWritePlugin;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.model.WriteColumn;
import com.callevex.plugin.rabbit.common.RabbitConnector;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class RabbitMQWriterPlugin extends Plugin {

  public RabbitMQWriterPlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Extension
  public static class RabbitMQIDataWritePlugin extends AbstractDataWritePlugin implements ExtensionPoint {

    private static final String DEFAULT_EXCHANGE = "";

    private Connection connection;
    private Channel channel;
    /**
     * Marked volatile so that a stop set by end() is seen by write() calls running on other
     * threads.
     */
    private volatile boolean stopped = false;
    private RabbitMQWriterPluginParam pluginParam;
    /**
     * Holds the names of the columns to keep; it stays null while writeAll is true, which is why
     * write tests writeAll before reading it.
     */
    private Set<String> columns;
    private boolean writeAll = true;
    private PluginContext context;


    @Override
    public void init(PluginContext context, PluginParam param) throws Exception {
      this.pluginParam = (RabbitMQWriterPluginParam) param;
      this.context = context;
      // 初始化连接
      long connectBegin = System.currentTimeMillis();
      // The connection factory is built from the configured resource code, so connection settings
      // come from that resource rather than from this parameter object.
      connection = RabbitConnector.connectionFactory(context, pluginParam.getResourceCode()).newConnection();
      long connectEnd = System.currentTimeMillis();
      mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
      mb.writeLog("连接RabbitMQ耗时: {}ms", connectEnd - connectBegin);
      this.channel = connection.createChannel();

      // 初始化列名
      if (CollUtil.isNotEmpty(pluginParam.getColumns())) {
        // With columns [id, name], a record with items id, name and age is published as
        // {"id":…,"name":…}, and age is dropped.
        this.writeAll = false;
        this.columns = pluginParam.getColumns().stream()
            .map(WriteColumn::getColumnName).collect(Collectors.toSet());
      }

      if (pluginParam.isCreateOnNotExists()) {
        // Declares the queue as durable, not exclusive and not auto-deleted; re-declaring an
        // existing queue with the same properties succeeds.
        channel.queueDeclare(pluginParam.getQueue(), true, false, false, null);
      }
    }

    @Override
    public void begin() throws Exception {

    }

    @Override
    public void end() throws Exception {
      // The flag is set before the channel is nulled, so a write arriving after end() takes the
      // OMIT branch instead of publishing.
      this.stopped = true;
      if (null != channel) {
        channel.close();
        channel = null;
      }
      if (null != connection) {
        connection.close();
        mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
        connection = null;
      }
    }

    @Override
    public void write(Record record) {
      if (!stopped) {
        JSONObject json = new JSONObject();
        for (Item item : record.getColumns()) {
          if (!writeAll && !columns.contains(item.getName())) {
            continue;
          }
          json.put(item.getName(), item.getValue());
        }
        try {
          // Publishes with the mandatory flag set and no message properties, using the configured
          // queue name as the routing key.
          channel.basicPublish(DEFAULT_EXCHANGE, pluginParam.getQueue(), true,
              null, json.toString().getBytes(StandardCharsets.UTF_8));
          callBack.writeResult(record, DataWriteResult.INSERT);
        } catch (IOException e) {
          // A publish failure only marks this record as ERROR; it is not retried here, and later
          // records are still attempted.
          mb.writeExceptionLog(e);
          callBack.writeResult(record, DataWriteResult.ERROR);
        }
      } else {
        callBack.writeResult(record, DataWriteResult.OMIT);
      }
    }

    @Override
    public PluginType type() {
      return PluginType.WRITER;
    }

    @Override
    public Class<? extends PluginParam> pluginParamClass() {
      return RabbitMQWriterPluginParam.class;
    }

    @Override
    public String configComponent() {
      return "RabbitMQWriterConfigForm";
    }

  }
}
