/*
 * Carries the four figures kept for one queue from the management API listing. getQueues in the
 * plugin fills one instance per element of the JSON array, and resourceInfo copies the values into
 * JSON objects under name, total, unack and consumer.
 */
package com.callevex.plugin.resource.rabbit;

public class QueueInfo {
    // 队列名称
    private String name;
    // 队列中的消息总数
    private long total;
    // 队列中待确认的消息数
    private long unack;
    // 队列中的消费者数量
    private int consumerCount;

    public String getName() {
        return name;
    }

    public long getTotal() {
        return total;
    }

    public long getUnack() {
        return unack;
    }

    public int getConsumerCount() {
        return consumerCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setUnack(long unack) {
        this.unack = unack;
    }

    public void setConsumerCount(int consumerCount) {
        this.consumerCount = consumerCount;
    }
}
