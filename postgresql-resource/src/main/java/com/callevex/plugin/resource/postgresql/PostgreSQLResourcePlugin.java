/*
 * Supplies PostgreSQL connections to the shared database resource base class through a PF4J
 * extension nested in the plugin wrapper. A JDBC URL is built from host, port and catalog, and
 * each connection is opened through DriverManager with batched-insert rewriting on and a default
 * schema added. A data source hands out connections by calling that same open method. The
 * extension also names its parameter type, its config form and its REST controller.
 */
package com.callevex.plugin.resource.postgresql;

import com.callevex.plugin.api.param.DBResourcePluginParam;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.resource.db.SimpleDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class PostgreSQLResourcePlugin extends Plugin {

  public PostgreSQLResourcePlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Extension
  public static class PostgreSQLIResourcePlugin extends AbstractDBResourcePlugin
      implements ExtensionPoint {

    @Override
    public Connection openConnection() throws Exception {
      // Loading the driver class by name registers it so DriverManager can resolve the postgresql
      // URL.
      Class.forName(driverClass());
      // 在副本上追加参数，每次连接的地址相同
      String connectionUrl = connectionString;
      if (connectionUrl.contains("?")) {
        connectionUrl = connectionUrl + "&";
      } else {
        connectionUrl = connectionUrl + "?";
      }
      // 开启批量插入
      connectionUrl = connectionUrl + "reWriteBatchedInserts=true";
      // A schema already present anywhere in the URL is kept; the check matches the whole string,
      // not just the parameter name.
      if (!connectionUrl.contains("currentSchema")) {
        connectionUrl = connectionUrl + "&currentSchema=" + getSchema();
      }
      return DriverManager.getConnection(connectionUrl, username, password);
    }

    @Override
    public Class<? extends PluginParam> pluginParamClass() {
      return DBResourcePluginParam.class;
    }

    @Override
    public String configComponent() {
      return "PostgresqlResourceConfigForm";
    }

    @Override
    protected String driverClass() {
      return "org.postgresql.Driver";
    }

    @Override
    protected SimpleDataSource buildDataSource() throws Exception {
      return new SimpleDataSource() {

        @Override
        public Connection getConnection() throws SQLException {
          try {
            // Every data source connection goes through openConnection, so it gets the same URL
            // parameters. Its checked exceptions are wrapped because getConnection may only throw
            // SQLException.
            return PostgreSQLIResourcePlugin.this.openConnection();
          } catch (Exception e) {
            throw new SQLException(e);
          }
        }
      };
    }

    @Override
    public String buildUrl(DBResourcePluginParam param) {
      return "jdbc:postgresql://"
          + param.getHost()
          + ":"
          + param.getPort()
          + "/"
          + param.getCatalog();
    }

    @Override
    public Class<?> apiClass() {
      return PostgresqlResourceApiController.class;
    }
  }
}
