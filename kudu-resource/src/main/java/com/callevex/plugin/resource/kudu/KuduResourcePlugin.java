/*
 * Defines a PF4J plugin whose nested extension serves Kudu as a data source for the host. init
 * stores the connection parameters, and testConnect, resourceInfo and preview each build a new
 * KuduClient from them through KuduConnector inside try-with-resources, so each client lives for a
 * single call. Each of these three methods logs failures to the inherited message box and then
 * either returns an error result (testConnect) or rethrows (BizException or RuntimeException). The
 * remaining methods describe the plugin to the host: its resource type, parameter class,
 * configuration form component and API controller class.
 */
package com.callevex.plugin.resource.kudu;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.common.exception.BizException;
import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.IResourcePlugin;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.kudu.common.KuduConnector;
import com.callevex.plugin.kudu.common.KuduResourcePluginParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.ListTablesResponse;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * @description kudu数据源插件
 */
public class KuduResourcePlugin extends Plugin {

    /**
     * PF4J constructs the plugin with its wrapper; the class adds no state of its own.
     */
    public KuduResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class KuduIResourcePlugin extends MessageBoxWrapper implements IResourcePlugin, ExtensionPoint {

        /**
         * Stays null until init runs, so init must precede testConnect, resourceInfo and preview.
         */
        private KuduResourcePluginParam pluginParam;

        @Override
        public void init(PluginParam pluginParam) {
            // The cast throws ClassCastException if the host passes a parameter object that is not
            // a KuduResourcePluginParam.
            this.pluginParam = (KuduResourcePluginParam) pluginParam;
        }

        /**
         * 测试连接
         *
         * @return JsonResult
         */
        @Override
        public JsonResult<?> testConnect() {
            try (KuduClient client = KuduConnector.of(this.pluginParam)) {
                ListTablesResponse resp = client.getTablesList();
                // Listing tables doubles as the connectivity check; with three tables the message
                // reports 3 tables found.
                return JsonResult.OK("Kudu测试连接成功，共查询到" + resp.getTablesList().size() + "张表。");
            } catch (Exception e) {
                // The exception is logged and then turned into an error result carrying its
                // message, so callers get a response rather than a thrown exception.
                this.mb.writeExceptionLog(e);
                return JsonResult.ERROR(e.getMessage());
            }
        }

        /**
         * 获得数据源的元数据
         *
         * @return 数据源元数据
         */
        @Override
        public Object resourceInfo() {
            try (KuduClient client = KuduConnector.of(this.pluginParam)) {
                return KuduUtil.buildResourceInfo(client);
            } catch (Exception e) {
                this.mb.writeExceptionLog(e);
                // The failure is rethrown as BizException with the original message after logging,
                // so the caller sees an exception rather than a partial list.
                throw new BizException(e.getMessage());
            }
        }

        @Override
        public JsonResult<JSONObject> preview(Map<String, String> map) {
            try (KuduClient client = KuduConnector.of(this.pluginParam)) {
                //默认查询前20条数据
                String name = map.get("tableName");
                // The existence check gives a readable message naming the table; the
                // IllegalArgumentException is caught below and wrapped in RuntimeException.
                boolean exists = client.tableExists(name);
                if (!exists) {
                    throw new IllegalArgumentException("table[" + name + "]不存在.");
                }
                KuduTable table = client.openTable(name);
                KuduScanner.KuduScannerBuilder builder = client.newScannerBuilder(table);
                // The scan stops after 20 rows, which matches the fixed page 1 and pageSize 20
                // written into the response.
                builder.limit(20L);
                KuduScanner scanner = builder.build();
                List<JSONObject> list = new ArrayList<>();
                List<ColumnSchema> columns = table.getSchema().getColumns();
                int columnCount = columns.size();
                JSONObject data = new JSONObject();
                data.put("page", 1);
                data.put("pageSize", 20);
                // timeCost covers only the row scan, not client creation, the existence check or
                // opening the table.
                long start = System.currentTimeMillis();
                // The scanner returns rows in batches, so the outer loop fetches each batch and
                // the inner loop walks its rows.
                while (scanner.hasMoreRows()) {
                    // 每个循环都返回一批记录
                    RowResultIterator results = scanner.nextRows();
                    while (results.hasNext()) {
                        RowResult result = results.next();
                        JSONObject record = new JSONObject();
                        for (int i = 0; i < columnCount; i++) {
                            ColumnSchema column = columns.get(i);
                            // Column index i matches the schema's column order; each non-null
                            // value is stored as its toString() text under the column name, and a
                            // null value stays null.
                            Object value = result.getObject(i);
                            record.put(column.getName(), value == null ? null : value.toString());
                        }
                        list.add(record);
                    }
                }
                long end = System.currentTimeMillis();
                data.put("size", list.size());
                data.put("timeCost", end - start);
                // total and totalPage are always 0 here; only size reflects how many rows were
                // read.
                data.put("total", 0);
                data.put("totalPage", 0);
                data.put("rows", list);
                JsonResult<JSONObject> result = new JsonResult<>();
                result.setSuccess(true);
                result.setMsg("操作成功");
                result.setData(data);
                return result;
            } catch (Exception e) {
                this.mb.writeExceptionLog(e);
                // Every failure, including the missing-table case, is logged and then rethrown
                // wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
        }

        /**
         * 该插件所支持的数据源类型
         *
         * @return 数据库类型
         */
        @Override
        public ResourceType resourceType() {
            return ResourceType.BIG_DATA;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return KuduResourcePluginParam.class;
        }

        /**
         * 数据源配置表单的组件名
         *
         * @return 组件名
         */
        @Override
        public String configComponent() {
            // Names the front-end form component that the host renders to collect this plugin's
            // connection settings.
            return "KuduResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            // Points the host at the controller that serves this plugin's HTTP endpoints.
            return KuduResourceApiController.class;
        }
    }

}
