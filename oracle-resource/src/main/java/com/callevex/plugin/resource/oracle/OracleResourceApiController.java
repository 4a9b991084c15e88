/*
 * Exposes the Oracle resource plugin as POST endpoints under /OracleResourcePlugin. Each handler
 * gets the plugin instance, calls init with the connection settings from the request body, and
 * only then runs one operation, so init always comes first within a handler. Results other than
 * testConnect's are wrapped in a successful JsonResult. Any exception thrown by init or by the
 * operation, such as the blank-URL IllegalArgumentException, propagates out of the handler.
 */
package com.callevex.plugin.resource.oracle;

import cn.hutool.core.map.MapUtil;
import cn.hutool.db.Entity;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;
import com.callevex.plugin.common.model.PageObject;
import com.callevex.plugin.resource.oracle.param.OracleApiQueryModel;
import com.callevex.plugin.resource.oracle.param.OracleResourcePluginParam;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * OracleResourceApiController
 */
@Api
@RestController
@RequestMapping("/OracleResourcePlugin")
public class OracleResourceApiController extends PluginApiController {

    /**
     * 获得当前API对应的插件类实例
     * @return
     */
    private OracleResourcePlugin.OracleIResourcePlugin getPlugin(){
        return getPluginInstance();
    }


    /**
     * API测试连接配置的连接参数是否能连接成功
     * @param param
     * @return
     */
    @ApiOperation(value = "测试连接", notes = "测试配置的连接参数是否能连接成功")
    @PostMapping("/testConnect")
    public JsonResult testConnect(@RequestBody OracleResourcePluginParam param) {
        OracleResourcePlugin.OracleIResourcePlugin plugin = getPlugin();
        // init builds the JDBC URL and credentials from this request, so a blank URL fails here
        // before any connection is attempted.
        plugin.init(param);
        return plugin.testConnect();
    }

    /**
     * API获得数据库的元数据信息
     * @param apiQueryModel
     * @return
     */
    @ApiOperation(value = "获得数据库的元数据信息", notes = "获得数据库的元数据信息")
    @PostMapping("/getResourceMeta")
    public JsonResult getResourceMeta(@RequestBody OracleApiQueryModel apiQueryModel) {
        OracleResourcePlugin.OracleIResourcePlugin plugin = getPlugin();
        // The query model carries typed Oracle parameters, and init must run before resourceInfo
        // so the metadata is read with this request's connection settings.
        plugin.init(apiQueryModel.getParam());
        return JsonResult.OK().data(plugin.resourceInfo());
    }

    /**
     * API获得数据库指定表数据
     * @param apiQueryModel
     * @return
     */
    @ApiOperation(value = "获得数据库指定表数据", notes = "获得数据库指定表数据")
    @PostMapping("/getTableData")
    public JsonResult getTableData(@RequestBody OracleApiQueryModel apiQueryModel) {
        OracleResourcePlugin.OracleIResourcePlugin plugin = getPlugin();
        plugin.init(apiQueryModel.getParam());
        // preview takes a map of strings, so the table name and page numbers are packed as text;
        // for example, page 2 and pageSize 50 become "2" and "50". MapUtil.of returns a mutable
        // HashMap, which lets the following puts work.
        Map<String, String> paramMap = MapUtil.of("tableName", apiQueryModel.getTableName());
        paramMap.put("page", String.valueOf(apiQueryModel.getPage()));
        paramMap.put("pageSize", String.valueOf(apiQueryModel.getPageSize()));
        return JsonResult.OK().data(plugin.preview(paramMap));
    }

    /**
     * API预览资源执行SQL语句的结果
     * @param apiQueryModel
     * @return
     */
    @ApiOperation(value = "预览资源执行SQL语句的结果", notes = "预览资源执行SQL语句的结果,为保证性能及安全性,只返回最多20条数据")
    @PostMapping("/previewSqlResult")
    public JsonResult previewSqlResult(@RequestBody OracleApiQueryModel apiQueryModel){
        OracleResourcePlugin.OracleIResourcePlugin plugin = getPlugin();
        plugin.init(apiQueryModel.getParam());
        // The SQL text from the request is passed unchanged to previewSqlResult, and the returned
        // page of rows is sent back as the response data.
        PageObject<Entity> pageResult = plugin.previewSqlResult(apiQueryModel.getExecSql());
        return JsonResult.OK().data(pageResult);
    }

}
