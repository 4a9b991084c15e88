/*
 * Two kinds of rule parameter value: text or integer.
 */
package com.callevex.plugin.common;

/**
 * 参数类型(字符串或数字)
 *
 */
public enum ProcessRuleParamType {

    STRING, INTEGER

}
