/*
 * Holds the code, regular expression and value of one flow variable; PluginContext.variables()
 * returns a list of these. Both constructors only assign fields, and each setter replaces a field,
 * so instances are mutable.
 */
package com.callevex.plugin.api;

/**
 * 插件执行上下文参数
 */
public class PluginContextParam {

  /** code */
  private String code;
  /** 正则表达式 */
  private String regExp;
  /** 值 */
  private Object value;

  public PluginContextParam() {}

  public PluginContextParam(String code, String regExp, Object value) {
    this.code = code;
    this.regExp = regExp;
    this.value = value;
  }

  public String getCode() {
    return code;
  }

  public String getRegExp() {
    return regExp;
  }

  public Object getValue() {
    return value;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setRegExp(String regExp) {
    this.regExp = regExp;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
