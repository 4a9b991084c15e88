/*
 * Exposes the TDengine resource plugin over HTTP under /TDEngineResourcePlugin for connection
 * tests, table metadata, paged table data and SQL previews. Each endpoint fetches the plugin,
 * calls init with the connection settings from the request body, and only then runs the plugin
 * operation, because the plugin reads its driver, URL and protocol from that init call. Results
 * are wrapped in a JsonResult.
 */
package com.callevex.plugin.resource.tdengine;

import cn.hutool.core.map.MapUtil;
import cn.hutool.db.Entity;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;
import com.callevex.plugin.common.model.PageObject;
import com.callevex.plugin.resource.tdengine.model.TDEngineApiQueryModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * TDEngine资源插件 后台API
 */
@Api
@RestController
@RequestMapping("/TDEngineResourcePlugin")
public class TDEngineResourceApiController extends PluginApiController {
    /**
     * Returns the plugin instance supplied by the base controller, typed as this plugin's
     * extension class.
     */
    private TDEngineResourcePlugin.TDEngineIResourcePlugin getPlugin() {
        return getPluginInstance();
    }

    @ApiOperation(value = "测试连接", notes = "测试配置的连接参数是否能连接成功")
    @PostMapping("/testConnect")
    public JsonResult testConnect(@RequestBody TDEngineResourcePluginParam param) {
        final TDEngineResourcePlugin.TDEngineIResourcePlugin plugin = getPlugin();
        // init must run before testConnect so the connection is built from the submitted settings
        // rather than earlier ones.
        plugin.init(param);
        return plugin.testConnect();
    }

    @ApiOperation(value = "获得数据库的元数据信息", notes = "获得数据库的元数据信息")
    @PostMapping("/getResourceMeta")
    public JsonResult getResourceMeta(@RequestBody TDEngineApiQueryModel model) {
        final TDEngineResourcePlugin.TDEngineIResourcePlugin plugin = getPlugin();
        plugin.init(model.getParam());
        return JsonResult.OK().data(plugin.resourceInfo());
    }

    @ApiOperation(value = "获得数据库指定表数据", notes = "获得数据库指定表数据")
    @PostMapping("/getTableData")
    public JsonResult getTableData(@RequestBody TDEngineApiQueryModel model) {
        final TDEngineResourcePlugin.TDEngineIResourcePlugin plugin = getPlugin();
        plugin.init(model.getParam());
        // The plugin's preview takes string values only, so page and page size are turned into
        // strings here and parsed back to integers there; with the model defaults the map holds
        // page 0 and pageSize 20.
        Map<String, String> paramMap = MapUtil.of("tableName", model.getTableName());
        paramMap.put("page", String.valueOf(model.getPage()));
        paramMap.put("pageSize", String.valueOf(model.getPageSize()));
        return JsonResult.OK().data(plugin.preview(paramMap));
    }

    @ApiOperation(value = "预览资源执行SQL语句的结果", notes = "预览资源执行SQL语句的结果,为保证性能及安全性,只返回最多20条数据")
    @PostMapping("/previewSqlResult")
    public JsonResult previewSqlResult(@RequestBody TDEngineApiQueryModel model) {
        final TDEngineResourcePlugin.TDEngineIResourcePlugin plugin = getPlugin();
        plugin.init(model.getParam());
        PageObject<Entity> pageResult = plugin.previewSqlResult(model.getExecSql());
        return JsonResult.OK().data(pageResult);
    }
}
