package com.callevex.plugin.api.record;

/**
 * 数据项类型
 */
public enum ItemType {
  STRING, NULL, DATE, TIMESTAMP, BYTE_ARRAY, BOOLEAN
}
