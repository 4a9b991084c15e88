/*
 * Registers TDengine as a time-series resource plugin through PF4J and runs its database
 * operations over JDBC. init records the chosen protocol and hands the settings to the shared base
 * class; driverClass, buildUrl and openConnection then read that protocol. resourceInfo samples up
 * to five table names, super tables first, and loads metadata for each. preview pages through one
 * table by wrapping openConnection in a DataSource for Hutool's DbUtil.
 */
package com.callevex.plugin.resource.tdengine;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.DbUtil;
import cn.hutool.db.Entity;
import cn.hutool.db.Page;
import cn.hutool.db.meta.Table;

import com.callevex.common.exception.BizException;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.param.DBResourcePluginParam;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.model.PageObject;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.resource.db.SimpleDataSource;
import com.callevex.plugin.common.util.DbMetaUtil;
import com.callevex.plugin.common.util.JdbcDBType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * TDEngine存储插件
 */
public class TDEngineResourcePlugin extends Plugin {

    public TDEngineResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * PF4J extension found by the host; it keeps the protocol chosen by the most recent init call.
     */
    @Extension
    public static class TDEngineIResourcePlugin extends AbstractDBResourcePlugin implements ExtensionPoint {
        private TDEngineProtocolType protocolType;

        @Override
        public void init(PluginParam pluginParam) {
            // The cast requires a TDEngineResourcePluginParam; protocolType is stored before
            // super.init so driverClass and buildUrl can read it if they are called from there.
            TDEngineResourcePluginParam param = (TDEngineResourcePluginParam) pluginParam;
            this.protocolType = param.getProtocolType();
            super.init(pluginParam);
        }

        @Override
        public Connection openConnection() throws Exception {
            // Loading the driver class lets it register with DriverManager before the URL is
            // resolved; without a prior init, protocolType is null and this fails.
            Class.forName(driverClass());
            return DriverManager.getConnection(this.connectionString);
        }

        @Override
        protected String driverClass() {
            return protocolType.getDriverClass();
        }

        @Override
        public String buildUrl(DBResourcePluginParam param) {
            return protocolType.getProtocol() + param.getHost() + ":" + param.getPort() + "/" + param.getCatalog()
                    + "?user=" + param.getUsername() + "&password=" + param.getPassword();
        }

        private void getTables(List<String> tables, Connection conn, String catalog, boolean isSuperTable) throws Exception {
            // Caps the shared list at five names across both calls, so a second call after five
            // super tables adds nothing.
            if (tables.size() >= 5) return;
            // show {catalog}.tables or show {catalog}.stables
            String sql = "show " + catalog + (isSuperTable ? ".stables " : ".tables ");
            try (PreparedStatement statement = conn.prepareStatement(sql);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // The two SHOW statements name the column differently: name for super tables,
                    // table_name for ordinary ones; blank names are skipped.
                    String tableName = rs.getString(isSuperTable ? "name" : "table_name");
                    if (StrUtil.isNotBlank(tableName)) {
                        tables.add(tableName);
                        if (tables.size() >= 5) break;
                    }
                }
            }
        }

        @Override
        public Object resourceInfo() {
            List<String> tables = new ArrayList<>();
            try (final Connection conn = openConnection()) {
                final String catalog = conn.getCatalog();
                // Super tables are gathered first, so ordinary tables only fill what remains of
                // the five slots.
                getTables(tables, conn, catalog, true);
                getTables(tables, conn, catalog, false);
                List<Table> list = new ArrayList<>();
                for (String t : tables) {
                    list.add(DbMetaUtil.getTableMeta4TD(conn, db, getSchema(), t));
                }
                return list;
            } catch (Exception e) {
                throw new BizException(e.getMessage(), e);
            }
        }

        @Override
        public Object preview(Map<String, String> map) {
            try (final Connection conn = openConnection()) {
                this.jdbcDBType = JdbcDBType.of(conn.getMetaData().getDatabaseProductName());
                String tableName = map.get("tableName");
                // The name is wrapped in backticks below, so a backtick inside it would end the
                // quoted identifier; such names are rejected.
                if (StrUtil.contains(tableName, '`')) {
                    throw new IllegalArgumentException("Invalid table name: " + tableName);
                }
                String sql = "SELECT * FROM `" + tableName + "`";
                TimeInterval timer = DateUtil.timer();
                // A missing page or pageSize entry makes MapUtil.getInt return null, which fails
                // when unboxed for Page.of.
                Page page = Page.of(MapUtil.getInt(map, "page"), MapUtil.getInt(map, "pageSize"));
                PageObject<Entity> result = PageObject.of(DbUtil
                        .use(buildDataSource())
                        .page(sql, page));
                // The timer starts just before paging, so the cost leaves out opening the
                // connection above.
                result.setTimeCost(timer.interval());
                return result;
            } catch (Exception e) {
                throw new BizException(e.getMessage(), e);
            }
        }

        @Override
        protected DataSource buildDataSource() throws Exception {
            // Each getConnection opens a fresh connection through openConnection; its checked
            // Exception is wrapped because getConnection may only throw SQLException.
            return new SimpleDataSource() {
                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        return TDEngineIResourcePlugin.this.openConnection();
                    } catch (Exception e) {
                        throw new SQLException(e);
                    }
                }
            };
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return TDEngineResourcePluginParam.class;
        }

        @Override
        public ResourceType resourceType() {
            return ResourceType.TIME_SERIES;
        }

        @Override
        public String configComponent() {
            return "TDEngineResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            return TDEngineResourceApiController.class;
        }
    }
}
