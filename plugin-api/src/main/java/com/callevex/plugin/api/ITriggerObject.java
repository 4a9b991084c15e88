package com.callevex.plugin.api;

/**
 * 触发器的数据
 */
public interface ITriggerObject {
}
