/*
 * Exposes the file resource plugin over HTTP under /FileResourcePlugin: each POST endpoint gets
 * the plugin instance, initializes it with the request body's parameters and then calls into it,
 * so the call uses a file service built from that request's parameters.
 */
package com.callevex.plugin.resource.file;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;
import com.callevex.plugin.common.model.FileResourcePluginParam;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件资源的接口类
 */
@Api
@RestController
@RequestMapping("/FileResourcePlugin")
public class FileResourceApiController extends PluginApiController {

    private FileResourcePlugin.FileIResourcePlugin getPlugin() {
        return getPluginInstance();
    }

    @ApiOperation(value = "测试连接", notes = "测试配置的连接参数是否能连接成功")
    @PostMapping("/testConnect")
    public JsonResult testConnect(@RequestBody FileResourcePluginParam param) {
        FileResourcePlugin.FileIResourcePlugin plugin = getPlugin();
        // init must come first, because it builds the file service that testConnect connects with.
        plugin.init(param);
        return plugin.testConnect();
    }

    @ApiOperation(value = "获得文件的元数据信息", notes = "获得文件的元数据信息")
    @PostMapping("/getResourceMeta")
    public JsonResult<?> getResourceMeta(@RequestBody FileResourcePluginParam param) {
        FileResourcePlugin.FileIResourcePlugin plugin = getPlugin();
        plugin.init(param);
        // The file listing from resourceInfo becomes the data of an OK result, and on failure that
        // data is the plugin's own error result.
        return JsonResult.OK().data(plugin.resourceInfo());
    }

    @ApiOperation(value = "获得文件数据", notes = "获得文件数据")
    @GetMapping("/getFileData")
    public JsonResult getFileData() {
        // Preview is not supported, so this endpoint answers OK with a fixed message instead of
        // file data.
        return JsonResult.OK().data("暂不支持预览");
    }
}
