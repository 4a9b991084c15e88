/*
 * Binds a DB2 resource plugin to the shared metadata service without overriding anything, so all
 * lookups use the inherited behavior.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

/**
 * @title: DB2Metadata
 */
public class DB2Metadata extends AbstractMetadataService {

    public DB2Metadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }
}
