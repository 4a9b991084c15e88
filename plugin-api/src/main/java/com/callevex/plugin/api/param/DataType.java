package com.callevex.plugin.api.param;

/**
 * 数据形式
 */
public enum DataType {
  /** 逐条 */
  STREAM,
  /** 批量 */
  BATCH
}
