/*
 * Maps the JDBC database type detected by a resource plugin to the matching metadata service
 * implementation.
 */
package com.callevex.plugin.collect.jdbc.reader;

import com.callevex.common.exception.BizException;
import com.callevex.plugin.collect.jdbc.reader.metadata.DB2Metadata;
import com.callevex.plugin.collect.jdbc.reader.metadata.HiveMetadata;
import com.callevex.plugin.collect.jdbc.reader.metadata.MysqlMetadata;
import com.callevex.plugin.collect.jdbc.reader.metadata.OracleMetadata;
import com.callevex.plugin.collect.jdbc.reader.metadata.PostgresqlMetadata;
import com.callevex.plugin.collect.jdbc.reader.metadata.SqlServerMetadata;
import com.callevex.plugin.collect.jdbc.reader.metadata.TDEngineMetadata;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.sql.Connection;

public class MetadataServiceFactory {

    /**
     * Uses the connection only for type detection. Each returned service opens its own connection
     * in its constructor, so this call can fail with connection errors. Seven database types are
     * supported, and any other type throws BizException.
     */
    public static AbstractMetadataService get(AbstractDBResourcePlugin resourcePlugin, Connection connection) throws Exception {
        switch (resourcePlugin.getJdbcDBType(connection)) {
            case POSTGRESQL:
                return new PostgresqlMetadata(resourcePlugin);
            case MySQL:
                return new MysqlMetadata(resourcePlugin);
            case ORACLE:
                return new OracleMetadata(resourcePlugin);
            case SQLSERVER:
                return new SqlServerMetadata(resourcePlugin);
            case DB2:
                return new DB2Metadata(resourcePlugin);
            case HIVE:
                return new HiveMetadata(resourcePlugin);
            case TDENGINE:
                return new TDEngineMetadata(resourcePlugin);
            default:
                throw new BizException("不可用插件类型");
        }
    }
}
