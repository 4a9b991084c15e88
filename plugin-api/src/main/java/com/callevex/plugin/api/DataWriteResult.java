package com.callevex.plugin.api;

/**
 * 增删改的数据写入后的结果
 */
public enum DataWriteResult {
  /** 插入 */
  INSERT,
  /** 更新 */
  UPDATE,
  /** 无操作 */
  NO_OP,
  /** 数据被忽略 */
  OMIT,
  /** 数据写入异常, 但本次数据任务认为可以被忽略 */
  ERROR
}
