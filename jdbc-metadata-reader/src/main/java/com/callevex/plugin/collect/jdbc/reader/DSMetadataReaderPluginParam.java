/*
 * Carries the reader's options beyond the base read parameters: whether every catalog of the
 * source is scanned, and which table types are fetched, where a null or empty list means all
 * TableType values.
 */
package com.callevex.plugin.collect.jdbc.reader;

import com.callevex.plugin.common.model.DataReadPluginParam;

import java.util.List;

public class DSMetadataReaderPluginParam extends DataReadPluginParam {

    private boolean collectAllDB;
    private List<TableType> collectTableTypes;

    public boolean isCollectAllDB() {
        return collectAllDB;
    }

    public List<TableType> getCollectTableTypes() {
        return collectTableTypes;
    }

    public void setCollectAllDB(boolean collectAllDB) {
        this.collectAllDB = collectAllDB;
    }

    public void setCollectTableTypes(List<TableType> collectTableTypes) {
        this.collectTableTypes = collectTableTypes;
    }
}
