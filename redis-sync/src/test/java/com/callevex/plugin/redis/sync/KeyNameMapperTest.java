/*
 * Checks KeyNameMapper rules: an empty rule keeps the name, {} inserts the source name even when
 * it holds $ or a backslash, a -> b turns a into b, and a rule that does not split into two sides
 * is refused with a fixed message.
 */
package com.callevex.plugin.redis.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KeyNameMapperTest {

    @ParameterizedTest
    @CsvSource(value = {"'', test, test", "{}_td, test, test_td", "{}_td, a$1\\b, a$1\\b_td", "a -> b, axxbxxcxx, bxxbxxcxx"}, emptyValue = "")
    void mapsNames(String rule, String src, String dest) {
        assertEquals(dest, new KeyNameMapper(rule).map(src));
    }

    @ParameterizedTest
    @CsvSource({"a->b->c", "x->"})
    void refusesRulesThatDoNotSplitInTwo(String rule) {
        assertEquals("无法识别的规则：" + rule, assertThrows(IllegalArgumentException.class, () -> new KeyNameMapper(rule)).getMessage());
    }
}
