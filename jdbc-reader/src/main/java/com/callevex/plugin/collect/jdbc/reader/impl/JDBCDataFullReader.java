/*
 * Full collection reader that adds nothing of its own: it passes the context, parameters and
 * message box to AbstractJDBCDataReader and keeps that class's behavior.
 */
package com.callevex.plugin.collect.jdbc.reader.impl;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.PluginParam;

/**
 * 全量JDBC数据采集插件
 */
public class JDBCDataFullReader extends AbstractJDBCDataReader {
    public JDBCDataFullReader(PluginContext pluginContext, PluginParam pluginParam, MessageBox mb) throws Exception {
        super(pluginContext, pluginParam, mb);
    }

}
