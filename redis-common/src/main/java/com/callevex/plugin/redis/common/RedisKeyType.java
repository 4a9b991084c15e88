/*
 * Maps the type names returned by the Redis TYPE command to constants, with two lookups that
 * differ only in how the name "none" for a missing key is handled.
 */
package com.callevex.plugin.redis.common;

import com.callevex.common.exception.BizException;

public enum RedisKeyType {
    STRING("string"),
    LIST("list"),
    SET("set"),
    ZSET("zset"),
    HASH("hash"),
    NONE("none");

    private final String text;

    RedisKeyType(String text) {
        this.text = text;
    }

    /**
     * Strict form for a key that must exist: "none" becomes a BizException naming the key, an
     * unknown name throws UnsupportedOperationException, and a null text throws a
     * NullPointerException.
     */
    public static RedisKeyType of(String text, String key) {
        if (text.equals(STRING.text)) {
            return STRING;
        }
        if (text.equals(LIST.text)) {
            return LIST;
        }
        if (text.equals(SET.text)) {
            return SET;
        }
        if (text.equals(ZSET.text)) {
            return ZSET;
        }
        if (text.equals(HASH.text)) {
            return HASH;
        }
        if (text.equals(NONE.text)) {
            throw new BizException("key:" + key + " 不存在!");
        }
        throw new UnsupportedOperationException("不支持的redis类型：" + text);
    }

    /**
     * Lenient form: "none" maps to NONE, so batch TYPE lookups can report missing keys without
     * failing.
     */
    public static RedisKeyType of(String text) {
        if (text.equals(STRING.text)) {
            return STRING;
        }
        if (text.equals(LIST.text)) {
            return LIST;
        }
        if (text.equals(SET.text)) {
            return SET;
        }
        if (text.equals(ZSET.text)) {
            return ZSET;
        }
        if (text.equals(HASH.text)) {
            return HASH;
        }
        if (text.equals(NONE.text)) {
            return NONE;
        }
        throw new UnsupportedOperationException("不支持的redis类型：" + text);
    }

    public String getText() {
        return text;
    }
}
