/*
 * Adds the list of output fields a read plugin produces to the shared data plugin parameters.
 */
package com.callevex.plugin.common.model;

import com.callevex.plugin.api.param.DataPluginParam;

import java.util.List;

public abstract class DataReadPluginParam extends DataPluginParam {

    /**
     * Stays null until setColumns is called.
     */
    protected List<OutputField> columns;

    public List<OutputField> getColumns() {
        return columns;
    }

    public void setColumns(List<OutputField> columns) {
        this.columns = columns;
    }

}
