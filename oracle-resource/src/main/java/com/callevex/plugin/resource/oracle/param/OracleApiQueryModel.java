/*
 * Request body for the Oracle endpoints; it overrides getParam to return the Oracle parameter
 * type, so the controller can pass it to init without a cast.
 */
package com.callevex.plugin.resource.oracle.param;

import com.callevex.plugin.common.model.DataApiQueryModel;

/**
 * OracleApiQueryModel
 */
public class OracleApiQueryModel extends DataApiQueryModel{

    /** 使用强类型 */
    private OracleResourcePluginParam param;

    public void setParam(OracleResourcePluginParam param){
        this.param = param;
    }

    @Override
    public OracleResourcePluginParam getParam(){
        return this.param;
    }
}
