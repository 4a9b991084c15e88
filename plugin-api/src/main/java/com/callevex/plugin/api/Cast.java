package com.callevex.plugin.api;

/**
 * 触发器拉取到数据后，供上层调用
 */
public interface Cast<T> {
    /**
     * 广播函数， 由使用触发器的模块提供，由触发器进行回调，执行广播逻辑，触发器本身不关心，此函数由什么上层实现
     */
    void cast(T triggerData);
}
