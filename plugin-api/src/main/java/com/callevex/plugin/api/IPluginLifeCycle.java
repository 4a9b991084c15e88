package com.callevex.plugin.api;

import com.callevex.plugin.api.param.PluginParam;

/**
 * 插件生命周期
 */
public interface IPluginLifeCycle {

  /**
   * 初始化
   *
   * @param context
   * @param param
   */
  void init(PluginContext context, PluginParam param) throws Exception;

  /**
   * 启动
   */
  void begin() throws Exception;

  /**
   * 结束
   */
  void end() throws Exception;

}
