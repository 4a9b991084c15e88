package com.callevex.plugin.api;

/**
 * 数据流插件
 */
public interface IDataFlowPlugin extends IPlugin, IPluginLifeCycle {

  /**
   * 是否接收上层输入数据
   * 
   * @return
   */
  boolean needInput();

  /**
   * 是否输出结果
   * 
   * @return
   */
  boolean hasOutPut();

}
