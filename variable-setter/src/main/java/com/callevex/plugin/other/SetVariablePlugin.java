/*
 * Copies a configured map of names and values into the flow context as flow variables, logging
 * each pair as it is added. The host is expected to pass a parameter object of the class returned
 * by pluginParamClass, since operate casts to it.
 */
package com.callevex.plugin.other;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.api.IOperatePlugin;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;

import java.util.Map;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class SetVariablePlugin extends Plugin {
    public SetVariablePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class SetVariableIPlugin extends MessageBoxWrapper implements IOperatePlugin, ExtensionPoint {
        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return SetVariablePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "SetVariableConfigForm";
        }

        @Override
        public PluginType type() {
            return PluginType.OTHER;
        }

        @Override
        public boolean subsequentPluginsNeedWait() {
            return true;
        }

        @Override
        public PluginContext operate(PluginContext context, PluginParam param) {
            // The cast fails with a ClassCastException if the host passes any other PluginParam
            // subtype.
            SetVariablePluginParam pluginParam = (SetVariablePluginParam) param;
            // A null or empty map sets nothing and returns the context unchanged.
            if (CollUtil.isNotEmpty(pluginParam.getVariables())) {
                for (Map.Entry<String, String> entry : pluginParam.getVariables().entrySet()) {
                    context.addFlowVariable(entry.getKey(), entry.getValue());
                    // The log line records both the key and the value, so each entry appears once
                    // in the event log.
                    mb.writeLogEvent(String.format("设置变量[%s]:[%s]", entry.getKey(), entry.getValue()));
                }
            }
            // The same context instance is returned, changed in place.
            return context;
        }
    }
}
