package com.callevex.plugin.api.data;

import com.callevex.plugin.api.message.MessageBoxWrapper;

/**
 * 数据写入插件基类, 保存写入结果回调
 */
public abstract class AbstractDataWritePlugin extends MessageBoxWrapper implements IDataWritePlugin {

  protected DataWriteResultCallBack callBack;

  @Override
  public void setWriteResultCallBack(DataWriteResultCallBack callBack) {
    this.callBack = callBack;
  }
}
