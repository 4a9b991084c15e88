package com.callevex.plugin.api.resource;

import com.callevex.plugin.api.IResourcePlugin;

import java.sql.Connection;

/**
 * 数据库资源插件
 */
public interface DBIResourcePlugin extends IResourcePlugin {

  Connection openConnection() throws Exception;

  void closeConnection(Connection connection);

  String getSchema();

  Object getJdbcDBType(Connection connection) throws Exception;

  Object previewSqlResult(String sql);
}
