/*
 * Plugin categories, each paired with a Chinese display label returned by getText.
 */
package com.callevex.plugin.api;

/**
 * 插件类型
 */
public enum PluginType {
  RESOURCE("数据资源"), READER("数据读取"), WRITER("数据写入"), PROCESS("数据处理"), TRIGGER("触发器"), SYNC("数据同步"), OTHER("其他");

  private final String text;

  PluginType(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
