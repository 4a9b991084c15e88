package com.callevex.plugin.api.param;

/**
 * 数据库资源插件参数
 */
public class DBResourcePluginParam extends ResourcePluginParam {

  private static final long serialVersionUID = 1L;

  /** 主机 */
  private String host;
  /** 端口 */
  private int port;
  /** 数据库 */
  private String catalog;
  /** 模式 */
  private String schema;
  /** 用户名 */
  private String username;
  /** 密码 */
  private String password;
  /** 连接附加参数 */
  private String addition;

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getAddition() {
    return addition;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setCatalog(String catalog) {
    this.catalog = catalog;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setAddition(String addition) {
    this.addition = addition;
  }
}
