package com.callevex.plugin.api.data;

import com.callevex.plugin.api.IDataFlowPlugin;
import com.callevex.plugin.api.record.Record;

/**
 * 数据写入插件
 */
public interface IDataWritePlugin extends IDataFlowPlugin {

  void setWriteResultCallBack(DataWriteResultCallBack callBack);

  void write(Record record) throws Exception;

  /**
   * 数据写入结束, 写出剩余数据
   */
  default void onWriteEnd() throws Exception {}

  /**
   * 写出缓存的数据
   */
  default void flush() throws Exception {}

  @Override
  default boolean needInput() {
    return true;
  }

  @Override
  default boolean hasOutPut() {
    return false;
  }
}
