package com.callevex.plugin.api.data;

import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.IDataFlowPlugin;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;

/**
 * 数据读取插件
 */
public interface IDataReadPlugin extends IDataFlowPlugin {

  boolean hasNext() throws Exception;

  /**
   * 下一条数据, null表示本次没有数据
   */
  Record next() throws Exception;

  long estimateDataNum();

  DataNumEstimateType estimateType();

  /**
   * 按列序号(从1开始)获取当前数据项
   */
  default Item getItem(int index) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  default boolean needInput() {
    return false;
  }

  @Override
  default boolean hasOutPut() {
    return true;
  }
}
