/*
 * Collects only the rows whose identity value has not been seen before. init finds the configured
 * increment column in columnNames, ignoring case. nextRecord serializes that column's value and
 * uses the bytes as a key in the inherited get/set store. init has to run first, because the index
 * stays -1 until a column matches.
 */
package com.callevex.plugin.collect.jdbc.reader.impl;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Record;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 根据自增主键，获取新插入数据的方式
 **/
public class JDBCDataIdentityColumnIncrementReader extends AbstractJDBCDataColumnIncrementReader {
    /**
     * Only the presence of a key matters, so this marker is all that gets stored.
     */
    private static final byte[] DEFAULT_VALUE = "1".getBytes();
    private int identityColumnIndex = -1;

    public JDBCDataIdentityColumnIncrementReader(PluginContext pluginContext, PluginParam pluginParam, MessageBox mb) throws Exception {
        super(pluginContext, pluginParam, mb);
    }

    @Override
    public void init() throws Exception {
        super.init();
        if (null != columnNames) {
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equalsIgnoreCase(pluginParam.getIncrementUpdateColumn())) {
                    identityColumnIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public Record nextRecord() throws Exception {
        Record record = super.nextRecord();
        if (null == record) {
            // 找不到新数据
            return null;
        }
        Serializable value = record.getColumns().get(identityColumnIndex).getValue();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(value);
            oos.flush();
            byte[] key = baos.toByteArray();

            // A value already in the store yields null, the same result as having no record.
            if (null != get(key)) {
                return null;
            }
            set(key, DEFAULT_VALUE);
        }

        return record;
    }
}
