/*
 * Connection settings for an Oracle resource. They add to the general database parameters a
 * service name and whether that name is used as a service name or as an SID when the JDBC URL is
 * built.
 */
package com.callevex.plugin.resource.oracle.param;

import com.callevex.plugin.api.param.DBResourcePluginParam;

/**
 * OracleResourcePluginParam
 */
public class OracleResourcePluginParam extends DBResourcePluginParam {

    /** 服务类型的名称 */
    protected String serviceName;

    /** 服务类型 */
    protected OracleServiceType serviceType;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceType(OracleServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public OracleServiceType getServiceType() {
        return serviceType;
    }

}
