/*
 * Exercises each database resource plugin over HTTP, through TestHost.post to paths named after
 * the plugin, and also directly as an AbstractDBResourcePlugin. The first test seeds a three-row
 * table, then checks connection tests, table metadata, paging, an ad hoc query and a failed login.
 * The second test opens two connections and checks that the connection string init built is
 * unchanged.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DbResourceTest {

    @ParameterizedTest
    @EnumSource(Databases.class)
    void endpointsGiveTablesPagesAndRows(Databases db) throws Exception {
        db.table("res_items", "id INT PRIMARY KEY, name VARCHAR(20)");
        for (int i = 1; i <= 3; i++) {
            db.execute("INSERT INTO res_items VALUES (?, ?)", i, "n" + i);
        }
        // Each controller's endpoints sit under the plugin name, for example
        // /MySQLResourcePlugin/testConnect.
        String base = "/" + db.plugin;

        JSONObject connect = TestHost.post(base + "/testConnect", db.params());
        assertTrue(connect.getBooleanValue("success"));
        assertTrue(connect.getString("msg").contains(db.catalog));
        if (db == Databases.ORACLE) {
            // Oracle must also connect when the service type is switched to SID with the same ORCL
            // name.
            assertTrue(TestHost.post(base + "/testConnect", db.params().replace("SERVICE_NAME", "SID")).getBooleanValue("success"));
        }

        // The metadata and data endpoints take the resource params nested under param, whereas
        // testConnect takes them bare.
        JSONArray tables = TestHost.post(base + "/getResourceMeta", "{\"param\": " + db.params() + "}").getJSONArray("data");
        JSONObject table = tables.stream().map(JSONObject.class::cast)
                .filter(t -> "res_items".equals(t.getString("tableName"))).findFirst().orElseThrow();
        assertEquals("[\"id\"]", table.getJSONArray("pkNames").toString());
        assertEquals(2, table.getJSONArray("columns").size());

        // Pages count from 0. Page 1 with pageSize 2 over 3 rows holds only the third row, while
        // total stays 3.
        JSONObject page = TestHost.post(base + "/getTableData", "{\"param\": " + db.params()
                + ", \"tableName\": \"res_items\", \"page\": 1, \"pageSize\": 2}").getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("rows").size());
        assertTrue(page.containsKey("timeCost"));
        JSONObject first = TestHost.post(base + "/getTableData", "{\"param\": " + db.params()
                + ", \"tableName\": \"res_items\", \"page\": 0, \"pageSize\": 2}").getJSONObject("data");
        List<Integer> ids = new ArrayList<>();
        // Page 0 gives ids 1 and 2, so the two pages together must give 1, 2, 3 in order.
        for (JSONObject part : List.of(first, page)) {
            part.getJSONArray("rows").forEach(row -> ids.add(((JSONObject) row).getIntValue("id")));
        }
        assertEquals(List.of(1, 2, 3), ids);

        JSONObject rows = TestHost.post(base + "/previewSqlResult", "{\"param\": " + db.params()
                + ", \"execSql\": \"select name from res_items where id > 1 order by id\"}").getJSONObject("data");
        // Only the rows with id above 1 remain, in id order, each holding just the name column.
        assertEquals("[{\"name\":\"n2\"},{\"name\":\"n3\"}]", rows.getJSONArray("rows").toString());

        // Only the password value in the params text changes, so the failure can come only from
        // the login.
        JSONObject denied = TestHost.post(base + "/testConnect", db.params().replace(
                "\"password\": \"" + Databases.PASSWORD + "\"", "\"password\": \"wrong\""));
        assertFalse(denied.getBooleanValue("success"));
        // The length check asks for text beyond the fixed prefix, which is where the driver's
        // reason goes.
        assertTrue(denied.getString("msg").startsWith("数据库连接失败:") && denied.getString("msg").length() > 10);
    }

    /** Every connection of a resource opens the URL that init built. */
    @ParameterizedTest
    @EnumSource(value = Databases.class, names = {"MYSQL", "POSTGRESQL"})
    void connectionsKeepTheUrl(Databases db) throws Exception {
        // Runs for MYSQL and POSTGRESQL only. The plugin is created and inited outside any flow,
        // the way FlowContext.resourcePlugin does it.
        var plugin = (com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin) TestHost.host().create(db.plugin);
        plugin.init(com.callevex.plugin.common.util.ClassUtil.buildPluginParam(plugin.pluginParamClass(), JSONObject.parseObject(db.params())));
        String url = plugin.getConnectionString();
        plugin.openConnection().close();
        plugin.openConnection().close();
        // Opening connections must not change the URL that init stored.
        assertEquals(url, plugin.getConnectionString());
    }
}
