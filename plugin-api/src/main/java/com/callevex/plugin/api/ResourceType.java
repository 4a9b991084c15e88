/*
 * Resource plugin categories, marked with @Dic and implementing IDic; each constant carries a
 * Chinese display label.
 */
package com.callevex.plugin.api;

import com.callevex.common.anno.Dic;
import com.callevex.common.interfaces.IDic;

/**
 * 资源插件类型
 */
@Dic("资源插件类型")
public enum ResourceType implements IDic {
  /** 数据资源类型 */
  SQL("关系型"), ANALYZE("分析性"), TIME_SERIES("时序"), EMBED("嵌入式"), BIG_DATA("大数据"), FULL_TEXT_SEARCH("全文搜索"),
  GRAPH("图"), CACHE("缓存"), MESSAGE("消息型"), FILE("文件"), OTHER("其他");

  private final String text;

  ResourceType(String text) {
    this.text = text;
  }

  /**
   * Returns the same label as getText, so both accessors always agree.
   */
  @Override
  public String text() {
    return this.text;
  }

  public String getText() {
    return text;
  }

}
