/*
 * Registers a Hive data source as a pf4j plugin whose extension builds on the shared JDBC resource
 * base. It supplies the Hive driver class, a jdbc:hive2 URL built from host, port and catalog, a
 * connection opener used per call, and its own table preview. Connections use the
 * connectionString, username and password fields held by the base class, so those must be
 * populated before openConnection or preview runs.
 */
package com.callevex.plugin.resource.hive;

import cn.hutool.core.map.MapUtil;

import com.callevex.common.exception.BizException;
import com.callevex.plugin.api.ResourceType;
import com.callevex.plugin.api.param.DBResourcePluginParam;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.resource.db.SimpleDataSource;
import com.callevex.plugin.common.util.JdbcDBType;
import com.callevex.plugin.common.util.PreviewBuilder;
import com.callevex.plugin.common.util.Qualifier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class HiveResourcePlugin extends Plugin {

    public HiveResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * The class is static nested, so it can be instantiated as an extension without an enclosing
     * plugin instance.
     */
    @Extension
    public static class HiveIResourcePlugin extends AbstractDBResourcePlugin implements ExtensionPoint {

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return DBResourcePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "HiveResourceConfigForm";
        }

        @Override
        protected String driverClass() {
            return "org.apache.hive.jdbc.HiveDriver";
        }

        @Override
        public String buildUrl(DBResourcePluginParam param) {
            return "jdbc:hive2://" + param.getHost() + ":" + param.getPort() + "/" + param.getCatalog();
        }

        @Override
        protected SimpleDataSource buildDataSource() throws Exception {
            // Data source that opens a fresh Hive connection per request
            return new SimpleDataSource() {
                @Override
                public Connection getConnection() throws SQLException {
                    // Checked exceptions from openConnection are wrapped, so the override keeps
                    // the SQLException signature of getConnection.
                    try {
                        return openConnection();
                    } catch (Exception e) {
                        throw new SQLException(e);
                    }
                }
            };
        }

        @Override
        public Connection openConnection() throws Exception {
            Class.forName(driverClass());
            return DriverManager.getConnection(this.connectionString, this.username, this.password);
        }

        @Override
        public Object preview(Map<String, String> map) {
            try (Connection conn = openConnection();) {
                // Stores the detected database type on the shared extension instance, so later
                // calls see the value set by the most recent preview.
                this.jdbcDBType = JdbcDBType.of(conn.getMetaData().getDatabaseProductName());

                String tableName = Qualifier.get(conn, map.get("tableName"));
                PreviewBuilder builder = PreviewBuilder.builder();
                builder.start();
                String sql = "SELECT * FROM " + tableName;
                List<Object[]> data = new ArrayList<>();
                try (PreparedStatement statement = conn.prepareStatement(sql)) {
                    statement.setFetchSize(20);
                    // 只读取一页数据
                    statement.setMaxRows(MapUtil.getInt(map, "pageSize"));
                    try (ResultSet rs = statement.executeQuery();) {
                        int columnCount = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            // Columns are copied by 1-based JDBC index into a 0-based array, so
                            // row[0] holds column 1.
                            Object[] row = new Object[columnCount];
                            for (int i = 1; i <= columnCount; i++) {
                                row[i - 1] = rs.getObject(i);
                            }
                            data.add(row);
                        }
                    }
                }
                builder.end();
                builder.rows(data);
                return builder.toJsonResult();
            } catch (Exception e) {
                // Any failure, including connection or SQL errors, is rethrown as a BizException
                // carrying the original message and cause. By then the try-with-resources has
                // already closed the connection.
                throw new BizException(e.getMessage(), e);
            }
        }

        @Override
        public Class<?> apiClass() {
            return HiveResourceApiController.class;
        }

        @Override
        public ResourceType resourceType() {
            return ResourceType.BIG_DATA;
        }
    }


}
