/*
 * Uses the inherited metadata service for Oracle, except that the catalog list holds only the
 * catalog set in the plugin's parameters.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * @title: OracleMetadata
 */
public class OracleMetadata extends AbstractMetadataService {

    public OracleMetadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }

    /**
     * The database is not asked for catalogs; the list always has exactly one entry, the
     * configured value.
     */
    @Override
    public List<String> getCatalogs() throws Exception {
        List<String> catalogs = new ArrayList<>();
        catalogs.add(resourcePlugin.getParam().getCatalog());
        return catalogs;
    }

}
