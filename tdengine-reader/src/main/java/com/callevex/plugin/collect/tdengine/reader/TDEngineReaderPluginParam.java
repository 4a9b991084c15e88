/*
 * Holds the reader's settings, the read mode and the table name or SQL text for building the
 * query, with Lombok-generated accessors.
 */
package com.callevex.plugin.collect.tdengine.reader;

import com.callevex.plugin.common.model.DataReadPluginParam;
import com.callevex.plugin.common.model.ReadType;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TDEngineReaderPluginParam extends DataReadPluginParam {
    // -- 读取模式
    private ReadType readType;

    private String table;

    private String sql;
}
