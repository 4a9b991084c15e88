package com.callevex.plugin.api.param;

/**
 * 资源插件参数
 */
public class ResourcePluginParam extends PluginParam {

  private static final long serialVersionUID = 1L;
}
