package com.callevex.plugin.api.message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输出到日志的消息
 */
public class WriteLogMessageBox implements MessageBox {

  private static final Logger log = LoggerFactory.getLogger(WriteLogMessageBox.class);

  @Override
  public void writeLog(String msg, Object... args) {
    log.info(msg, args);
  }

  @Override
  public void writeWarnLog(String msg, Object... args) {
    log.warn(msg, args);
  }

  @Override
  public void writeErrorLog(String msg, Object... args) {
    log.error(msg, args);
  }

  @Override
  public void writeExceptionLog(Throwable e) {
    log.error(e.getMessage(), e);
  }

  @Override
  public void writeLogEvent(String msg) {
    log.info(msg);
  }

  @Override
  public void writeProgressEvent(long elapsed, long count, long bytes) {
    log.info("耗时:{}ms, 条数:{}, 字节数:{}", elapsed, count, bytes);
  }

  @Override
  public void sendResourceConnectInfo(String flowCode, String taskCode, String jobCode, String resourceCode) {
    log.info("连接资源[{}], flow:{}, task:{}, job:{}", resourceCode, flowCode, taskCode, jobCode);
  }

  @Override
  public void sendResourceDisconnectInfo(String flowCode, String taskCode, String jobCode, String resourceCode) {
    log.info("断开资源[{}], flow:{}, task:{}, job:{}", resourceCode, flowCode, taskCode, jobCode);
  }
}
