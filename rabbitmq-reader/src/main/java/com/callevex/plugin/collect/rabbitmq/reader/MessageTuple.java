/*
 * Pairs a message body, decoded as UTF-8 text, with the broker delivery tag needed to acknowledge
 * it, so both travel through the buffer together.
 */
package com.callevex.plugin.collect.rabbitmq.reader;

public class MessageTuple {

    private long deliveryTag;

    private String msg;

    public MessageTuple(long deliveryTag, String msg) {
        this.deliveryTag = deliveryTag;
        this.msg = msg;
    }

    public long getDeliveryTag() {
        return deliveryTag;
    }

    public String getMsg() {
        return msg;
    }

    public void setDeliveryTag(long deliveryTag) {
        this.deliveryTag = deliveryTag;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
