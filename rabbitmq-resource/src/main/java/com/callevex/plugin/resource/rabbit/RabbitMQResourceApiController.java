/*
 * Exposes the plugin's operations as POST endpoints under /RabbitMQResourcePlugin. Each handler
 * gets the plugin instance, calls init with the connection parameters from the request body, and
 * only then runs the operation. That order matters because init builds the connection factory and
 * stores the address and credentials the operation reads. Every handler re-initialises the
 * instance it gets, so no connection settings carry over from one request to the next.
 */
package com.callevex.plugin.resource.rabbit;

import cn.hutool.core.map.MapUtil;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;
import com.callevex.plugin.rabbit.common.RabbitMQResourcePluginParam;
import com.callevex.plugin.resource.rabbit.model.RabbitMQApiQueryModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api
@RestController
@RequestMapping("/RabbitMQResourcePlugin")
public class RabbitMQResourceApiController extends PluginApiController {

    /**
     * Returns the inherited getPluginInstance result typed as this plugin's extension class.
     */
    private RabbitMQResourcePlugin.RabbitMQIResourcePlugin getPlugin() {
        return getPluginInstance();
    }

    @ApiOperation(value = "测试连接", notes = "测试配置的连接参数是否能连接成功")
    @PostMapping("/testConnect")
    public JsonResult<?> testConnect(@RequestBody RabbitMQResourcePluginParam param) {
        RabbitMQResourcePlugin.RabbitMQIResourcePlugin plugin = getPlugin();
        plugin.init(param);
        return plugin.testConnect();
    }

    @ApiOperation(value = "获得RabbitMQ的元数据信息", notes = "获得RabbitMQ的元数据信息")
    @PostMapping("/getResourceMeta")
    public JsonResult<?> getResourceMeta(@RequestBody RabbitMQApiQueryModel queryModel) {
        RabbitMQResourcePlugin.RabbitMQIResourcePlugin plugin = getPlugin();
        plugin.init(queryModel.getParam());
        return JsonResult.OK().data(plugin.resourceInfo());
    }

    @ApiOperation(value = "获得队列值数据", notes = "获得队列值数据")
    @PostMapping("/getTableData")
    public JsonResult<?> getTableData(@RequestBody RabbitMQApiQueryModel queryModel) {
        RabbitMQResourcePlugin.RabbitMQIResourcePlugin plugin = getPlugin();
        plugin.init(queryModel.getParam());
        // The queue name goes in under the "queue" key, which preview reads. page and pageSize are
        // added as strings, but preview in this plugin reads only "queue".
        Map<String, String> paramMap = MapUtil.of("queue", queryModel.getQueue());
        paramMap.put("page", String.valueOf(queryModel.getPage()));
        paramMap.put("pageSize", String.valueOf(queryModel.getPageSize()));
        return JsonResult.OK().data(plugin.preview(paramMap));
    }
}
