package com.callevex.plugin.collect.tdengine.sync;

/**
 * Comparison of the timestamp column with the operands.
 */
public enum TimestampOperator {
    LT, GT, LTE, GTE, BETWEEN, EQ
}
