package com.callevex.plugin.resource.oracle.param;

/**
 * Oracle服务类型
 */
public enum OracleServiceType {
    /** 使用服务命名方式 */
    SERVICE_NAME,
    /** 使用SID方式 */
    SID;
}
