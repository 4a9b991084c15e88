/*
 * Deployment modes a connector can target; the factory maps each constant to one implementation,
 * and the text is a display label.
 */
package com.callevex.plugin.redis.common;

/**
 * 服务器Redis的类型
 */
public enum RedisServerType {
    /**
     * 单机 只有一个实例
     */
    STANDALONE("单机"),
    /**
     * 主从 哨兵
     */
    SENTINEL("主从/哨兵"),
    /**
     * 集群
     */
    CLUSTER("集群");

    private final String text;

    RedisServerType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
