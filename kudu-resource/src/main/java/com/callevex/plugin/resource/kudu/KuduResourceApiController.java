/*
 * Exposes three POST endpoints under /KuduResourcePlugin that delegate to the Kudu plugin
 * extension: a connection test, a metadata listing and a table preview. Each handler gets the
 * extension from the base controller and calls init with the request's connection parameters
 * before any other call, because the extension reads its connection settings only from what init
 * last stored.
 */
package com.callevex.plugin.resource.kudu;

import cn.hutool.core.map.MapUtil;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;
import com.callevex.plugin.kudu.common.KuduResourcePluginParam;
import com.callevex.plugin.resource.kudu.KuduResourcePlugin.KuduIResourcePlugin;
import com.callevex.plugin.resource.kudu.model.KuduApiQueryModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description kudu数据插件接口类
 */
@Api
@RestController
@RequestMapping("/KuduResourcePlugin")
public class KuduResourceApiController extends PluginApiController {

    /**
     * Narrows the base controller's plugin lookup to the Kudu extension type so handlers can call
     * its methods directly.
     */
    private KuduIResourcePlugin getPlugin() {
        return this.getPluginInstance();
    }

    @ApiOperation(value = "测试连接", notes = "测试配置的连接参数是否能连接成功")
    @PostMapping("/testConnect")
    public JsonResult<?> testConnect(@RequestBody KuduResourcePluginParam param) {
        KuduIResourcePlugin plugin = this.getPlugin();
        // The body is bound straight to the connection parameter type, unlike the other endpoints,
        // which unwrap it from KuduApiQueryModel.
        plugin.init(param);
        return plugin.testConnect();
    }

    @ApiOperation(value = "获得数据库的元数据信息", notes = "获得数据库的元数据信息")
    @PostMapping("/getResourceMeta")
    public JsonResult<?> getResourceMeta(@RequestBody KuduApiQueryModel model) {
        KuduIResourcePlugin plugin = this.getPlugin();
        plugin.init(model.getParam());
        // resourceInfo throws on failure instead of returning an error result, so errors here
        // leave the handler as exceptions.
        return JsonResult.OK().data(plugin.resourceInfo());
    }

    @ApiOperation(value = "获得数据库指定表数据", notes = "获得数据库指定表数据")
    @PostMapping("/getTableData")
    public JsonResult<?> getTableData(@RequestBody KuduApiQueryModel model) {
        KuduIResourcePlugin plugin = this.getPlugin();
        plugin.init(model.getParam());
        // The preview contract takes a String-to-String map, so the numeric paging values are
        // stringified; for example, the default pageSize of 20 is sent as "20".
        Map<String, String> paramMap = MapUtil.of("tableName", model.getTableName());
        paramMap.put("page", String.valueOf(model.getPage()));
        paramMap.put("pageSize", String.valueOf(model.getPageSize()));
        return JsonResult.OK().data(plugin.preview(paramMap));
    }

}
