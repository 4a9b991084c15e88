package com.callevex.plugin.api.data;

import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.record.Record;

/**
 * 数据写入结果回调
 */
public interface DataWriteResultCallBack {

  void writeResult(Record record, DataWriteResult result);
}
