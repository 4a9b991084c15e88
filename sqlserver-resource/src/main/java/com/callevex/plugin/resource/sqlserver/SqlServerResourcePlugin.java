/*
 * Registers a PF4J plugin whose nested extension supplies the SQL Server specifics to the shared
 * database resource base class. It provides a driver class name, a JDBC URL built from host, port,
 * catalog and credentials, and a DataSource. Every connection that DataSource hands out is opened
 * fresh through DriverManager using the inherited connectionString. The extension also declares
 * its parameter type, a config component name and the controller class that serves it over HTTP.
 */
package com.callevex.plugin.resource.sqlserver;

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

public class SqlServerResourcePlugin extends Plugin {

    public SqlServerResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class SqlServerIResourcePlugin extends AbstractDBResourcePlugin implements ExtensionPoint {

        @Override
        public Connection openConnection() throws Exception {
            // Loading the driver class lets it register with DriverManager before the lookup; a
            // missing driver jar shows up here as ClassNotFoundException.
            Class.forName(driverClass());
            return DriverManager.getConnection(connectionString);
        }

        @Override
        protected String driverClass() {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }

        @Override
        public String buildUrl(DBResourcePluginParam param) {
            //jdbc:sqlserver://localhost\\SQLEXPRESS=>localhost\\SQLEXPRESS指定服务器实例名称
            return "jdbc:sqlserver://" + param.getHost()
                    + ":"
                    + param.getPort()
                    + ";databaseName="
                    + param.getCatalog()
                    + ";user="
                    + param.getUsername()
                    + ";password="
                    + param.getPassword();
        }

        @Override
        protected DataSource buildDataSource() throws Exception {
            return new SimpleDataSource() {
                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        // Any checked Exception from openConnection is wrapped in SQLException to
                        // fit the DataSource signature; each call opens a new Connection.
                        return SqlServerIResourcePlugin.this.openConnection();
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
            return "SqlServerResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            // Tells the plugin framework which controller exposes this extension's endpoints.
            return SqlServerResourceApiController.class;
        }

    }
}
