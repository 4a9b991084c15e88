/*
 * Extends PluginParam with one map field, which stays null until setVariables runs; getVariables
 * returns that same map, not a copy.
 */
package com.callevex.plugin.other;

import com.callevex.plugin.api.param.PluginParam;

import java.util.Map;

/**
 * 设置变量参数: 变量名 -> 变量值
 */
public class SetVariablePluginParam extends PluginParam {

    private Map<String, String> variables;

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
