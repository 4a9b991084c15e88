package com.callevex.plugin.api.message;

/**
 * 持有消息输出的插件基类
 */
public class MessageBoxWrapper {

  protected MessageBox mb;

  public void registerMessageBox(MessageBox messageBox) {
    this.mb = messageBox;
  }
}
