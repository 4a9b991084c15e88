package com.callevex.plugin.api.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条数据记录
 */
public class Record implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<Item> columns = new ArrayList<>();

  public void add(Item item) {
    columns.add(item);
  }

  public List<Item> getColumns() {
    return columns;
  }

  public void setColumns(List<Item> columns) {
    this.columns = columns;
  }
}
