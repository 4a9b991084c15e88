/*
 * Collects rows whose date or timestamp column is later than the last stored time, newest first.
 * getQuerySQL wraps the parent query, compares the column with the stored text as a quoted literal
 * when a value exists, and sorts in descending order. nextRecord saves the first date-typed value
 * it meets under KEY, once per instance, reading that value again from resultSet.
 */
package com.callevex.plugin.collect.jdbc.reader.impl;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * 根据时间字段递增方式采集数据
 **/
public class JDBCDataTimeColumnIncrementReader extends AbstractJDBCDataColumnIncrementReader {
    private static final String KEY = "TIME_COLUMN";
    /**
     * Becomes true only after a timestamp is stored, and until then each record is checked.
     */
    private boolean setted = false;

    public JDBCDataTimeColumnIncrementReader(PluginContext pluginContext, PluginParam pluginParam, MessageBox mb) throws Exception {
        super(pluginContext, pluginParam, mb);
    }

    /**
     * 按时间字段过滤上次之后的数据，并倒序排列
     */
    @Override
    protected String getQuerySQL() throws Exception {
        String sql = super.getQuerySQL();

        // 获取上次执行的最后数据时间段
        String lastValue = get(KEY);

        StringBuilder builder = new StringBuilder();
        builder.append("select * from (");
        builder.append(sql);
        builder.append(")t");
        // With no stored time the filter is left out and every row is read. Otherwise any single
        // quotes in the saved text are doubled inside the literal.
        if (null != lastValue) {
            builder.append(" where ")
                    .append(qualifier)
                    .append(pluginParam.getIncrementUpdateColumn())
                    .append(qualifier)
                    .append(" > ")
                    .append("'")
                    .append(lastValue.replace("'", "''"))
                    .append("'");
        }
        // Descending order puts the latest time first, so the value that nextRecord saves becomes
        // the new bound.
        builder.append(" order by ")
                .append(qualifier)
                .append(pluginParam.getIncrementUpdateColumn())
                .append(qualifier)
                .append(" desc");
        return builder.toString();
    }

    @Override
    public Record nextRecord() throws Exception {
        Record record = super.nextRecord();
        if (setted || null == record) {
            return record;
        }
        List<Item> columns = record.getColumns();
        Optional<Item> op = columns.stream()
                .filter(x -> x.getName().equals(pluginParam.getIncrementUpdateColumn()))
                .findFirst();
        if (!op.isPresent()) {
            // 如果没找到对应的列，则返回
            return record;
        }
        Item item = op.get();
        // A row of another type, or one whose value is not a Date, leaves setted false, so the
        // next record is tried instead.
        if (item.getType() == ItemType.DATE || item.getType() == ItemType.TIMESTAMP) {
            if (item.getValue() instanceof Date) {
                // The column's own Timestamp keeps the whole fraction, which the item may have cut
                // to milliseconds; its text is saved and later compared as a quoted literal.
                Timestamp value = resultSet.getTimestamp(pluginParam.getIncrementUpdateColumn());
                set(KEY, value.toString());
                setted = true;
            }
        }
        return record;
    }
}
