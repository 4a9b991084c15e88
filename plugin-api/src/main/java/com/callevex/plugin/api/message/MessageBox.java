package com.callevex.plugin.api.message;

/**
 * 插件消息输出
 */
public interface MessageBox {

  /**
   * 日志, msg中的{}依次由args替换
   */
  void writeLog(String msg, Object... args);

  void writeWarnLog(String msg, Object... args);

  void writeErrorLog(String msg, Object... args);

  void writeExceptionLog(Throwable e);

  /**
   * 事件日志
   */
  void writeLogEvent(String msg);

  /**
   * 进度事件
   *
   * @param elapsed 耗时(毫秒)
   * @param count 数据条数
   * @param bytes 数据字节数
   */
  void writeProgressEvent(long elapsed, long count, long bytes);

  void sendResourceConnectInfo(String flowCode, String taskCode, String jobCode, String resourceCode);

  void sendResourceDisconnectInfo(String flowCode, String taskCode, String jobCode, String resourceCode);
}
