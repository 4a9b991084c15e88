/*
 * Binds a MySQL resource plugin to the shared metadata service without overriding anything, so all
 * lookups use the inherited behavior.
 */
package com.callevex.plugin.collect.jdbc.reader.metadata;

import com.callevex.plugin.collect.jdbc.reader.AbstractMetadataService;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

/**
 * @title: MysqlMetadata
 */
public class MysqlMetadata extends AbstractMetadataService {

    public MysqlMetadata(AbstractDBResourcePlugin resourcePlugin) throws Exception {
        super(resourcePlugin);
    }
}
