/*
 * Registers a PF4J plugin whose extension serves files as a resource type. init picks a file
 * service from the parameters' file resource config. testConnect and resourceInfo each open a
 * connection on that service, use it and close it in a finally block, turning failures into error
 * results. The remaining methods describe the plugin to its host: the resource type, the parameter
 * class, the config form name and the API controller.
 */
package com.callevex.plugin.resource.file;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.IResourcePlugin;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.file.AbstractFileService;
import com.callevex.plugin.common.file.FileServiceFactory;
import com.callevex.plugin.common.model.FileResourcePluginParam;

import java.util.Map;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class FileResourcePlugin extends Plugin{
    public FileResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class FileIResourcePlugin extends MessageBoxWrapper implements IResourcePlugin, ExtensionPoint {

        /**
         * Set by init, so init must run before testConnect or resourceInfo.
         */
        private AbstractFileService fileService;

        @Override
        public void init(PluginParam param) {
            // The cast throws ClassCastException unless the caller passes a
            // FileResourcePluginParam, the type that pluginParamClass reports.
            FileResourcePluginParam pluginParam =(FileResourcePluginParam) param;
            this.fileService = FileServiceFactory.get(pluginParam.getFileResourceConfig());
        }

        @Override
        public JsonResult<?> testConnect() {
            try {
                fileService.connect();
                return JsonResult.OK("测试连接成功");
            } catch (Exception e) {
                mb.writeExceptionLog(e);
                return JsonResult.ERROR("测试连接失败，原因是：" + e.getMessage());
            } finally {
                try {
                    fileService.disconnect();
                } catch (Exception e2) {
                    mb.writeExceptionLog(e2);
                }
            }
        }

        @Override
        public Object resourceInfo() {
            try {
                fileService.connect();
                // The listing is returned before the finally block disconnects.
                return fileService.listFile();
            } catch (Exception e) {
                mb.writeExceptionLog(e);
                return JsonResult.ERROR("获取资源信息失败，原因是：" + e.getMessage());
            } finally {
                try {
                    fileService.disconnect();
                } catch (Exception e2) {
                    mb.writeExceptionLog(e2);
                }
            }
        }

        @Override
        public Object preview(Map<String, String> map) {
            return null;
        }

        @Override
        public ResourceType resourceType() {
            return ResourceType.FILE;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return FileResourcePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "FileResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            return FileResourceApiController.class;
        }
    }
}
