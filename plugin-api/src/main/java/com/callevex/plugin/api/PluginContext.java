package com.callevex.plugin.api;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.cryto.EncryptAndDecryptConfig;
import com.callevex.plugin.api.param.ResourcePluginParam;

import java.util.List;

/**
 * 任务上下文
 */
public interface PluginContext {

  /**
   * 获取资源配置
   * 
   * @param clazz 资源配置类型
   * @param resCode 资源编码
   * @return
   */
  <T extends ResourcePluginParam> T resourcePluginParam(Class<T> clazz, String resCode);

  /**
   * 获取资源Plugin
   * 
   * @param resCode
   * @return
   */
  <T extends IResourcePlugin> T resourcePlugin(String resCode);

  /**
   * 添加变量参数到上下文
   * 
   * @param code
   * @param value
   */
  void addFlowVariable(String code, Object value);

  /**
   * 获取变量参数值
   * 
   * @param code
   * @return
   */
  Object getVariableValue(String code);


  /**
   * 获取上下文中所有变量
   * 
   * @return
   */
  List<PluginContextParam> variables();

  /**
   * 获取flowCode
   * 
   * @return
   */
  public String flowCode();


  /**
   * 获取任务code
   * 
   * @return
   */
  String taskCode();

  /**
   * 获取作业code
   * @return
   */
  public String jobCode();

  /**
   * 获取加密配置
   * 
   * @return
   */
  public EncryptAndDecryptConfig encDecConfig();

  /**
   * 获取前一个插件的执行结果
   * @param <T>
   * @return
   */
  public <T> JsonResult<T> getLastPluginResult();

}
