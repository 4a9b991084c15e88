package com.callevex.plugin.api.record;

import java.io.Serializable;

/**
 * 数据项: 列名、类型和值
 */
public class Item implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;

  private ItemType type;

  private Serializable value;

  public Item() {}

  public Item(String name, ItemType type, Serializable value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public ItemType getType() {
    return type;
  }

  @SuppressWarnings("unchecked")
  public <T extends Serializable> T getValue() {
    return (T) value;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(ItemType type) {
    this.type = type;
  }

  public void setValue(Serializable value) {
    this.value = value;
  }
}
