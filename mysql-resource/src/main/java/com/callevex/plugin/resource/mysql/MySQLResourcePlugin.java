/*
 * Provides a MySQL database resource to a PF4J plugin host. The nested extension builds a MySQL
 * JDBC URL from host, port and catalog, opens connections through DriverManager with
 * batched-statement rewriting switched on, and exposes them as a DataSource. It also names the
 * settings class, the configuration form and the REST controller that the host uses for this
 * resource.
 */
package com.callevex.plugin.resource.mysql;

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

public class MySQLResourcePlugin extends Plugin {
    public MySQLResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class MySQLIResourcePlugin extends AbstractDBResourcePlugin implements ExtensionPoint {


        @Override
        public Connection openConnection() throws Exception {
            // Loads the driver class, whose static initialiser registers it with DriverManager
            // before getConnection looks for a matching driver.
            Class.forName(driverClass());
            // append the batch-rewrite option to a copy of the JDBC URL, so that every connection
            // opens the same URL
            String url = connectionString;
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }
            url += "rewriteBatchedStatements=true";
            return DriverManager.getConnection(url, username, password);
        }

        @Override
        public String driverClass() {
            return "com.mysql.cj.jdbc.Driver";
        }

        @Override
        public String buildUrl(DBResourcePluginParam param) {
            return "jdbc:mysql://" + param.getHost() + ":" + param.getPort() + "/" + param.getCatalog();
        }

        @Override
        protected DataSource buildDataSource() throws Exception {
            // Every getConnection call opens a fresh connection through openConnection and wraps
            // its checked exceptions in SQLException, the only checked type DataSource allows.
            return new SimpleDataSource() {
                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        return MySQLIResourcePlugin.this.openConnection();
                    } catch (Exception e) {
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
            return "MysqlResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            return MysqlResourceApiController.class;
        }

    }
}
