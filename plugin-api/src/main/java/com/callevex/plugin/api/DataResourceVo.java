/*
 * Mutable bean describing one data resource: its code and name, plus the id, name, version,
 * parameter string and ResourceType of the plugin that serves it. Getters and setters only store
 * and return fields with no checks, so every field stays null until it is set.
 */
package com.callevex.plugin.api;

/**
 * 数据资源vo
 */
public class DataResourceVo {

  /** 资源编码 */
  private String resCode;
  /** 资源名称 */
  private String resName;
  /** 资源插件id */
  private String resPluginId;
  /** 资源插件名称 */
  private String resPluginName;
  /** 资源插件版本 */
  private String resPluginVersion;
  /** 资源插件配置参数 */
  private String resPluginParams;
  /** 资源插件类型 */
  private ResourceType resPluginType;

  public String getResCode() {
    return resCode;
  }

  public String getResName() {
    return resName;
  }

  public String getResPluginId() {
    return resPluginId;
  }

  public String getResPluginName() {
    return resPluginName;
  }

  public String getResPluginVersion() {
    return resPluginVersion;
  }

  /**
   * Returns the plugin configuration exactly as stored, as one string; nothing here parses or
   * validates it.
   */
  public String getResPluginParams() {
    return resPluginParams;
  }

  public ResourceType getResPluginType() {
    return resPluginType;
  }

  public void setResCode(String resCode) {
    this.resCode = resCode;
  }

  public void setResName(String resName) {
    this.resName = resName;
  }

  public void setResPluginId(String resPluginId) {
    this.resPluginId = resPluginId;
  }

  public void setResPluginName(String resPluginName) {
    this.resPluginName = resPluginName;
  }

  public void setResPluginVersion(String resPluginVersion) {
    this.resPluginVersion = resPluginVersion;
  }

  public void setResPluginParams(String resPluginParams) {
    this.resPluginParams = resPluginParams;
  }

  /**
   * Takes one of the ResourceType constants, or null.
   */
  public void setResPluginType(ResourceType resPluginType) {
    this.resPluginType = resPluginType;
  }
}
