/*
 * Extends the common database connection settings with the TDengine protocol, which decides the
 * driver class and URL prefix the plugin uses.
 */
package com.callevex.plugin.resource.tdengine;

import com.callevex.plugin.api.param.DBResourcePluginParam;

/**
 * TDEngine资源插件 参数
 */
public class TDEngineResourcePluginParam extends DBResourcePluginParam {
    private TDEngineProtocolType protocolType;

    public TDEngineProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(TDEngineProtocolType protocolType) {
        this.protocolType = protocolType;
    }
}
