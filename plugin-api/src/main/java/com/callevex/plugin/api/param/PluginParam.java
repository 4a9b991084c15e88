package com.callevex.plugin.api.param;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 插件参数
 */
public class PluginParam implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * 插件使用的资源编码
   *
   * @return
   */
  public List<String> resourceCodes() {
    return Collections.emptyList();
  }
}
