/*
 * Holds the writer's settings: the target queue, an optional list of columns to keep, and whether
 * init should declare the queue.
 */
package com.callevex.plugin.collect.rabbitmq.writer;

import com.callevex.plugin.api.param.DataPluginParam;
import com.callevex.plugin.common.model.WriteColumn;

import java.util.List;

public class RabbitMQWriterPluginParam extends DataPluginParam {

  private String queue;

  /**
   * When null or empty, the writer copies every item of a record.
   */
  private List<WriteColumn> columns;

  /**
   * Defaults to true, so init declares the queue unless this is set to false.
   */
  private boolean createOnNotExists = true;

  public String getQueue() {
    return queue;
  }

  public List<WriteColumn> getColumns() {
    return columns;
  }

  public boolean isCreateOnNotExists() {
    return createOnNotExists;
  }

  public void setQueue(String queue) {
    this.queue = queue;
  }

  public void setColumns(List<WriteColumn> columns) {
    this.columns = columns;
  }

  public void setCreateOnNotExists(boolean createOnNotExists) {
    this.createOnNotExists = createOnNotExists;
  }
}
