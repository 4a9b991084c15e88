package com.callevex.plugin.api;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.param.PluginParam;

import java.util.Map;

/**
 * 资源插件
 */
public interface IResourcePlugin extends IPlugin {
  /**
   * 测试连接
   * 
   * @return
   */
  JsonResult<?> testConnect();

  /**
   * 初始化
   * 
   * @param pluginParam
   */
  void init(PluginParam pluginParam);

  /**
   * 资源类型
   * 
   * @return
   */
  ResourceType resourceType();

  /**
   * 资源信息
   * 
   * @return
   */
  Object resourceInfo();

  /**
   * 数据预览
   * 
   * @param condition
   * @return
   */
  Object preview(Map<String, String> condition);

  @Override
  default PluginType type() {
    return PluginType.RESOURCE;
  }
}
