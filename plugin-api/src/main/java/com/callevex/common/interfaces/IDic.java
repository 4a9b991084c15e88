package com.callevex.common.interfaces;

/**
 * 字典项
 */
public interface IDic {

  /**
   * 字典项的显示文本
   */
  String text();
}
