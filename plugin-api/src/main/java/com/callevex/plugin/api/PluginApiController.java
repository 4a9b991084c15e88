/*
 * Holds one plugin instance and, whenever it is set, registers a new WriteLogMessageBox on it as
 * the plugin's message output.
 */
package com.callevex.plugin.api;

import com.callevex.plugin.api.message.WriteLogMessageBox;

/**
 * 插件的api统一控制
 */
public class PluginApiController {

  private IPlugin pluginInstance;

  public void setPluginInstance(IPlugin pluginInstance) {
    this.pluginInstance = pluginInstance;
    this.pluginInstance.registerMessageBox(new WriteLogMessageBox());
  }

  @SuppressWarnings("unchecked")
  public <T extends IPlugin> T getPluginInstance() {
    return (T) pluginInstance;
  }

}
