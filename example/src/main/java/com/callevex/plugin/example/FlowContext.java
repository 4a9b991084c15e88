/*
 * Holds the state of one flow run: the flow JSON, a cache of resource plugins keyed by resource
 * code, a list of variables, and the last step's result. The constructor first adds one variable
 * per ColumnDefaultValue and then the flow's own "variables" object, each under its ${code}
 * expression. Resources come from the flow's "resources" object. resourcePluginParam builds only a
 * resource's params, while resourcePlugin creates, inits and caches the plugin. FlowRunner sets
 * the last result after each step, and steps read it back through getLastPluginResult.
 */
package com.callevex.plugin.example;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.IResourcePlugin;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginContextParam;
import com.callevex.plugin.api.cryto.EncryptAndDecryptConfig;
import com.callevex.plugin.api.param.ResourcePluginParam;
import com.callevex.plugin.common.model.ColumnDefaultValue;
import com.callevex.plugin.common.util.ClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The host's PluginContext for one run of a flow file: its codes, resources and variables.
 */
public class FlowContext implements PluginContext {

    private final PluginHost host;

    private final JSONObject flow;

    private final Map<String, IResourcePlugin> resourcePlugins = new HashMap<>();

    private final List<PluginContextParam> variables = new ArrayList<>();

    private JsonResult<?> lastPluginResult;

    public FlowContext(PluginHost host, JSONObject flow) {
        this.host = host;
        this.flow = flow;
        for (ColumnDefaultValue value : ColumnDefaultValue.values()) {
            // The switch expression must cover every constant, so a new ColumnDefaultValue will
            // not compile here until it is given a value.
            Object v = switch (value) {
                case FLOW_CODE -> flowCode();
                case TASK_CODE -> taskCode();
                // NOW and TIMESTAMP are stored as Suppliers so that each read gets the current
                // time rather than the construction time; getVariableValue calls them.
                case NOW -> (Supplier<String>) DateUtil::now;
                case TIMESTAMP -> (Supplier<String>) () -> String.valueOf(System.currentTimeMillis());
            };
            variables.add(new PluginContextParam(value.getExp(), value.getReg(), v));
        }
        JSONObject flowVariables = flow.getJSONObject("variables");
        if (flowVariables != null) {
            // Flow variables go through addFlowVariable, so each one replaces any earlier entry
            // that has the same ${code} expression.
            flowVariables.forEach(this::addFlowVariable);
        }
    }

    private JSONObject resource(String resCode) {
        // A flow with no resources object fails here with a NullPointerException rather than the
        // message below.
        JSONObject resource = flow.getJSONObject("resources").getJSONObject(resCode);
        if (resource == null) {
            throw new IllegalArgumentException("没有资源: " + resCode);
        }
        return resource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ResourcePluginParam> T resourcePluginParam(Class<T> clazz, String resCode) {
        try {
            return (T) ClassUtil.buildPluginParam(clazz, resource(resCode).getJSONObject("params"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends IResourcePlugin> T resourcePlugin(String resCode) {
        // Synchronized, so concurrent requests for the same code create and init only one plugin;
        // every later call returns the cached instance.
        IResourcePlugin plugin = resourcePlugins.get(resCode);
        if (plugin == null) {
            JSONObject resource = resource(resCode);
            plugin = (IResourcePlugin) host.create(resource.getString("plugin"));
            try {
                // If init throws, the exception is wrapped and nothing is cached, so the next call
                // for that code tries again.
                plugin.init(ClassUtil.buildPluginParam(plugin.pluginParamClass(), resource.getJSONObject("params")));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            resourcePlugins.put(resCode, plugin);
        }
        return (T) plugin;
    }

    @Override
    public synchronized void addFlowVariable(String code, Object value) {
        String exp = "${" + code + "}";
        // Removing first keeps one entry per expression. For example, code id gives the expression
        // ${id} and the quoted regex \Q${id}\E, which matches that text literally.
        variables.removeIf(param -> param.getCode().equals(exp));
        variables.add(new PluginContextParam(exp, Pattern.quote(exp), value));
    }

    @Override
    public synchronized Object getVariableValue(String code) {
        // Lookup is by the full expression, such as ${id}, not the bare code. The first match
        // wins, and null means no such variable.
        for (PluginContextParam param : variables) {
            if (param.getCode().equals(code)) {
                return param.getValue() instanceof Supplier<?> supplier ? supplier.get() : param.getValue();
            }
        }
        return null;
    }

    @Override
    public synchronized List<PluginContextParam> variables() {
        // Returns a copy, so callers can iterate over it without holding this object's lock.
        return new ArrayList<>(variables);
    }

    @Override
    public String flowCode() {
        return flow.getString("flowCode");
    }

    @Override
    public String taskCode() {
        return flow.getString("taskCode");
    }

    @Override
    public String jobCode() {
        return flow.getString("jobCode");
    }

    @Override
    public EncryptAndDecryptConfig encDecConfig() {
        return flow.getObject("encDecConfig", EncryptAndDecryptConfig.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> JsonResult<T> getLastPluginResult() {
        return (JsonResult<T>) lastPluginResult;
    }

    public void setLastPluginResult(JsonResult<?> lastPluginResult) {
        this.lastPluginResult = lastPluginResult;
    }
}
