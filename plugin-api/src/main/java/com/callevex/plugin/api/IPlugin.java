package com.callevex.plugin.api;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.PluginParam;

/**
 * 任务插件
 */
public interface IPlugin {

  /**
   * 参数校验
   * 
   * @param param
   * @return
   */
  default JsonResult<?> verifyParam(PluginParam param) {
    return JsonResult.OK();
  }

  /**
   * 插件类型
   * 
   * @return
   */
  PluginType type();

  /**
   * 插件参数
   * 
   * @return
   */
  Class<? extends PluginParam> pluginParamClass();

  /**
   * 配置界面
   * 
   * @return
   */
  String configComponent();

  /**
   * 插件扩展api
   * 
   * @return
   */
  default Class<?> apiClass() {
    return null;
  }

  /**
   * 注册消息输出
   * 
   * @param messageBox
   */
  void registerMessageBox(MessageBox messageBox);
}
