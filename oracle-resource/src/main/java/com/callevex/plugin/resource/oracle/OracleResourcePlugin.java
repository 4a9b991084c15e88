/*
 * Registers the Oracle database resource as a PF4J plugin. Its nested extension supplies the
 * Oracle-specific parts of a generic database resource: the driver class, the JDBC URL format,
 * connection opening and a data source. init turns the request parameters into a URL and
 * credentials stored on the instance. openConnection and the data source read those fields, so
 * init must be called before either of them.
 */
package com.callevex.plugin.resource.oracle;

import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.api.param.DBResourcePluginParam;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;
import com.callevex.plugin.common.resource.db.SimpleDataSource;
import com.callevex.plugin.resource.oracle.param.OracleResourcePluginParam;
import com.callevex.plugin.resource.oracle.param.OracleServiceType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * OracleResourcePlugin
 */
public class OracleResourcePlugin extends Plugin {

    public OracleResourcePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class OracleIResourcePlugin extends AbstractDBResourcePlugin implements ExtensionPoint{

        @Override
        public void init(PluginParam pluginParam) {
            // The cast requires an OracleResourcePluginParam; any other PluginParam subtype throws
            // ClassCastException here.
            this.param = (OracleResourcePluginParam)pluginParam;
            //构建连接字符串
            String connectionStr = this.buildUrl(this.param);
            if(StrUtil.isBlank(connectionStr)){
                throw new IllegalArgumentException("连接字符串为空!");
            }
            //附加连接参数
            if(StrUtil.isNotBlank(this.param.getAddition())){
                // A separator is added only when the extra parameters lack one: addition "a=1"
                // gives url?a=1, while "?a=1" is appended as is and gives the same result.
                connectionStr = connectionStr + (this.param.getAddition().startsWith("?") ? "" : "?") + this.param.getAddition();
            }
            this.connectionString = connectionStr;
            this.username = this.param.getUsername();
            this.password = this.param.getPassword();
            this.db = this.param.getCatalog(); //db下可能不会分表空间
        }

        @Override
        public Connection openConnection() throws Exception {
            //JDBC驱动类
            Class.forName(driverClass());
            // A fresh connection is opened on every call with the URL and credentials stored by
            // init, and the caller is responsible for closing it.
            return DriverManager.getConnection(this.connectionString, this.username, this.password);
        }

        @Override
        protected String driverClass() {
            return "oracle.jdbc.driver.OracleDriver";
        }

        @Override
        public String buildUrl(DBResourcePluginParam param) {
            OracleResourcePluginParam pluginParam = (OracleResourcePluginParam)param;
            String buildUrl;
            // Only SERVICE_NAME selects the // form, while SID and a null service type both fall
            // to the SID form. With host db1, port 1521 and serviceName orcl, this gives
            // jdbc:oracle:thin:@//db1:1521/orcl or jdbc:oracle:thin:@db1:1521:orcl, with
            // serviceName acting as the SID in the second form.
            if(OracleServiceType.SERVICE_NAME.equals(pluginParam.getServiceType())){
                //格式1:使用服务命名的形式
                buildUrl = "jdbc:oracle:thin:@//"+param.getHost()+":"+param.getPort()+"/"+pluginParam.getServiceName();
            }else{
                //格式2:使用SID的形式
                buildUrl = "jdbc:oracle:thin:@"+param.getHost()+":"+param.getPort()+":"+pluginParam.getServiceName();
            }
            return buildUrl;
        }

        @Override
        protected DataSource buildDataSource() throws Exception {
            // Each getConnection opens a new connection through openConnection instead of reusing
            // one. Checked exceptions are wrapped in SQLException because that is the only checked
            // exception the DataSource signature allows.
            return new SimpleDataSource(){
                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        return OracleIResourcePlugin.this.openConnection();
                    } catch (Exception e) {
                        throw new SQLException(e);
                    }
                }
            };
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return OracleResourcePluginParam.class;
        }

        @Override
        public String configComponent() {
            return "OracleResourceConfigForm";
        }

        @Override
        public Class<?> apiClass() {
            return OracleResourceApiController.class;
        }
    }

}
