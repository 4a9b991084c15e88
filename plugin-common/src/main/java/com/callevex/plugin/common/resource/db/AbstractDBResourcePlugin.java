/*
 * Serves as the base for SQL resource plugins, which supply the driver class, the JDBC URL and a
 * data source. `init` must run first: it stores the param and builds the connection string and
 * credentials that later calls rely on. `testConnect` and `preview` open a connection with
 * `openConnection`. `resourceInfo`, `preview` and `previewSqlResult` run their metadata reads and
 * paged queries through `buildDataSource`. Any failure in those three is rethrown as a
 * `BizException`, while `testConnect` turns a failure into an error result.
 */
package com.callevex.plugin.common.resource.db;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.DbUtil;
import cn.hutool.db.Entity;
import cn.hutool.db.Page;
import cn.hutool.db.meta.Table;

import com.callevex.common.exception.BizException;
import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.DBResourcePluginParam;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.resource.DBIResourcePlugin;
import com.callevex.plugin.common.model.PageObject;
import com.callevex.plugin.common.util.DbMetaUtil;
import com.callevex.plugin.common.util.JdbcDBType;
import com.callevex.plugin.common.util.Qualifier;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Until `init` runs, `param` and the connection fields are null, so `getSchema` and the getters
 * have nothing to return.
 */
public abstract class AbstractDBResourcePlugin extends MessageBoxWrapper implements DBIResourcePlugin {

    /**
     * Holds the URL from `buildUrl` with any extra query text from the param appended.
     */
    protected String connectionString;

    /**
     * Set as a side effect of `preview`, or through the setter; it stays null until one of them
     * runs.
     */
    protected JdbcDBType jdbcDBType;

    protected String username;

    protected String password;

    /**
     * Taken from the param's catalog, not from the URL.
     */
    protected String db;

    protected DBResourcePluginParam param;

    protected abstract String driverClass();

    /**
     * A blank result makes `init` throw `IllegalArgumentException`.
     */
    public abstract String buildUrl(DBResourcePluginParam param);

    @Override
    public String getSchema() {
        return param.getSchema();
    }

    @Override
    public void init(PluginParam pluginParam) {
        this.param = (DBResourcePluginParam) pluginParam;
        String connectionStr = buildUrl(param);
        if (StrUtil.isBlank(connectionStr)) {
            throw new IllegalArgumentException("连接字符串为空!");
        }
        if (StrUtil.isNotBlank(param.getAddition())) {
            connectionStr += (param.getAddition().startsWith("?") ? "" : "?") + param.getAddition();
        }
        this.connectionString = connectionStr;
        this.username = param.getUsername();
        this.password = param.getPassword();
        this.db = param.getCatalog();
    }

    @Override
    public void closeConnection(Connection connection) {
        if (null != connection) {
            try {
                connection.close();
            } catch (Exception e) {
                mb.writeExceptionLog(e);
            }
        }
    }

    @Override
    public ResourceType resourceType() {
        return ResourceType.SQL;
    }

    @Override
    public JsonResult<?> testConnect() {
        // Try-with-resources closes the connection whether the check succeeds or fails.
        try (Connection conn = openConnection()) {
            String catalog = conn.getCatalog();
            // When the driver reports no catalog, the schema name is shown instead.
            if (StrUtil.isBlank(catalog)) {
                catalog = conn.getSchema();
            }
            return JsonResult.OK("连接成功，数据库是：" + catalog);
        } catch (Exception e) {
            mb.writeExceptionLog(e);
            return JsonResult.ERROR("数据库连接失败:" + e.getMessage());
        }
    }

    @Override
    public Object resourceInfo() {
        try {
            // `buildDataSource` is called once for the table list and again for each table's
            // metadata.
            List<String> tables = DbMetaUtil.getTables(buildDataSource());
            List<Table> list = new ArrayList<>();
            for (String t : tables) {
                list.add(DbMetaUtil.getTableMeta(buildDataSource(), t));
            }
            return list;
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    @Override
    public Object preview(Map<String, String> map) {
        try (Connection conn = openConnection()) {
            // Records the product type on the plugin, so `getJdbcDBType()` returns it after a
            // preview.
            this.jdbcDBType = JdbcDBType.of(conn.getMetaData().getDatabaseProductName());
            // Quotes the requested table name with the driver's identifier quote string, doubling
            // any embedded quote, before it is concatenated into the SQL.
            String tableName = Qualifier.get(conn, map.get("tableName"));
            String sql = "SELECT * FROM " + tableName;
            TimeInterval timer = DateUtil.timer();
            Page page = Page.of(MapUtil.getInt(map, "page"), MapUtil.getInt(map, "pageSize"));
            // The page query runs through a data source, not through `conn`; the connection only
            // supplies metadata and the quote string. The timer covers only this query.
            PageObject<Entity> result = PageObject.of(DbUtil.use(buildDataSource()).page(sql, page));
            result.setTimeCost(timer.interval());
            return result;
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    @Override
    public JdbcDBType getJdbcDBType(Connection conn) throws Exception {
        return JdbcDBType.of(conn.getMetaData().getDatabaseProductName());
    }

    protected abstract DataSource buildDataSource() throws Exception;

    @Override
    public PageObject<Entity> previewSqlResult(String sql) {
        try {
            TimeInterval timer = DateUtil.timer();
            // Runs the caller's SQL as given, limited to a default `Page`.
            PageObject<Entity> result = PageObject.of(DbUtil.use(buildDataSource()).page(sql, new Page()));
            result.setTimeCost(timer.interval());
            return result;
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    public String getConnectionString() {
        return connectionString;
    }

    public JdbcDBType getJdbcDBType() {
        return jdbcDBType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDb() {
        return db;
    }

    public DBResourcePluginParam getParam() {
        return param;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setJdbcDBType(JdbcDBType jdbcDBType) {
        this.jdbcDBType = jdbcDBType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public void setParam(DBResourcePluginParam param) {
        this.param = param;
    }
}
