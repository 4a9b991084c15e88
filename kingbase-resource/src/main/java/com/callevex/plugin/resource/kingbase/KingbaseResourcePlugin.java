/*
 * Registers a pf4j plugin whose nested extension supplies the Kingbase-specific pieces of the
 * shared database resource base: driver class, JDBC URL format, connection opening and a
 * DataSource. Connections come from DriverManager using the connectionString, username and
 * password fields held by the base class, and the DataSource delegates every getConnection call to
 * openConnection. The extension also names its parameter class, front-end config form and HTTP
 * controller.
 */
package com.callevex.plugin.resource.kingbase;

import com.callevex.plugin.api.param.DBResourcePluginParam;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.resource.db.SimpleDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * @Description: Kingbase数据库资源扩展
 */
public class KingbaseResourcePlugin extends Plugin {

    public KingbaseResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class KingbaseIResourcePlugin extends AbstractDBResourcePlugin implements ExtensionPoint {

        @Override
        public Connection openConnection() throws Exception {
            // Loads the driver by name so DriverManager can find it; a missing driver jar raises
            // ClassNotFoundException to the caller.
            Class.forName(driverClass());
            return DriverManager.getConnection(connectionString, username, password);
        }

        @Override
        protected String driverClass() {
            return "com.kingbase8.Driver";
        }

        @Override
        public String buildUrl(DBResourcePluginParam param) {
            return "jdbc:kingbase8://" + param.getHost() + ":" + param.getPort() + "/" + param.getCatalog();
        }

        @Override
        protected DataSource buildDataSource() throws Exception {
            return new SimpleDataSource() {
                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        // Every call opens a new physical connection; nothing is pooled here.
                        return KingbaseIResourcePlugin.this.openConnection();
                    } catch (Exception e) {
                        // Wraps checked failures such as a missing driver, because getConnection
                        // may only throw SQLException.
                        throw new SQLException(e);
                    }
                }
            };
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return DBResourcePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "KingbaseResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            // Links this extension to the controller that serves its endpoints.
            return KingbaseResourceApiController.class;
        }
    }
}
