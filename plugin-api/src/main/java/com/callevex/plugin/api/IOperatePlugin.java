package com.callevex.plugin.api;

import com.callevex.plugin.api.param.PluginParam;

/**
 * 随意操作
 */
public interface IOperatePlugin extends IPlugin {

  /**
   * 随意操作
   * 
   * @param context
   * @param param
   * @return
   */
  Object operate(PluginContext context, PluginParam param);


  /**
   * 插件执行是否需要应答(挂起当前请求), 停止后续插件的执行
   */
  default boolean subsequentPluginsNeedWait() {
    return false;
  }

}
