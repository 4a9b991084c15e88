package com.callevex.plugin.api.param;

import java.util.Collections;
import java.util.List;

/**
 * 数据读写插件参数
 */
public class DataPluginParam extends PluginParam {

  private static final long serialVersionUID = 1L;

  /** 资源编码 */
  protected String resourceCode;
  /** 数据形式 */
  protected DataType dataType;
  /** 批量条数 */
  protected int batchNum;

  @Override
  public List<String> resourceCodes() {
    return Collections.singletonList(resourceCode);
  }

  public String getResourceCode() {
    return resourceCode;
  }

  public DataType getDataType() {
    return dataType;
  }

  public int getBatchNum() {
    return batchNum;
  }

  public void setResourceCode(String resourceCode) {
    this.resourceCode = resourceCode;
  }

  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  public void setBatchNum(int batchNum) {
    this.batchNum = batchNum;
  }
}
