/*
 * Exposes HTTP endpoints under /KafkaResourcePlugin that pass request bodies to the Kafka resource
 * plugin. Each handler fetches the plugin instance, calls init with the connection parameters from
 * the body, and then runs one plugin operation. The plugin keeps those parameters in a field, so
 * init has to come before the operation in the same handler.
 */
package com.callevex.plugin.resource.kafka;

import cn.hutool.core.map.MapUtil;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;
import com.callevex.plugin.kafka.common.KafkaResourcePluginParam;
import com.callevex.plugin.resource.kafka.model.KafkaApiQueryModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api
@RestController
@RequestMapping("/KafkaResourcePlugin")
public class KafkaResourceApiController extends PluginApiController {

    /**
     * Narrows the inherited getPluginInstance result to the Kafka extension type, so handlers can
     * call its Kafka-specific operations.
     */
    private KafkaResourcePlugin.KafkaIResourcePlugin getPlugin() {
        return getPluginInstance();
    }

    @ApiOperation(value = "测试连接", notes = "测试配置的连接参数是否能连接成功")
    @PostMapping("/testConnect")
    public JsonResult testConnect(@RequestBody KafkaResourcePluginParam pluginParam) {
        KafkaResourcePlugin.KafkaIResourcePlugin plugin = getPlugin();
        // init must run first because testConnect reads the connection settings stored by it;
        // failures come back as an error JsonResult, not an exception.
        plugin.init(pluginParam);
        return plugin.testConnect();
    }

    @ApiOperation(value = "获得数据库指定表数据", notes = "获得数据库指定表数据")
    @PostMapping("/getResourceMeta")
    public JsonResult getResourceMeta(@RequestBody KafkaResourcePluginParam queryModel) {
        KafkaResourcePlugin.KafkaIResourcePlugin plugin = getPlugin();
        plugin.init(queryModel);
        // resourceInfo reports failures by throwing BizException, so unlike testConnect this
        // handler has no error result of its own.
        return JsonResult.OK().data(plugin.resourceInfo());
    }

    @ApiOperation(value = "获得key对应的数据", notes = "获得topic对应的数据")
    @PostMapping("/getTableData")
    public JsonResult getTableData(@RequestBody KafkaApiQueryModel apiQueryModel) {
        KafkaResourcePlugin.KafkaIResourcePlugin plugin = getPlugin();
        plugin.init(apiQueryModel.getParam());
        // preview reads only the "topic" key, so the body's topic is the single entry passed on.
        Map<String, String> params = MapUtil.of("topic", apiQueryModel.getTopic());
        return JsonResult.OK().data(plugin.preview(params));
    }
}
