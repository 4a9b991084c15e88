/*
 * Collects rows whose increment column is greater than the last stored value, newest first.
 * getQuerySQL wraps the parent's query, adds a lower bound from the inherited get/set store under
 * KEY when one exists, and sorts in descending order. nextRecord stores the first non-null value
 * it reads, which that order makes the largest, once per instance.
 */
package com.callevex.plugin.collect.jdbc.reader.impl;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

/**
 * 根据自增字段递增方式采集数据
 **/
public class JDBCDataIncreaseColumnIncrementReader extends AbstractJDBCDataColumnIncrementReader {

    private static final String KEY = "INCREASE_COLUMN";

    /**
     * Becomes true after the first value is stored, so later records skip the lookup and the saved
     * bound stays as it is.
     */
    private boolean setted = false;

    public JDBCDataIncreaseColumnIncrementReader(PluginContext pluginContext, PluginParam pluginParam, MessageBox mb) throws Exception {
        super(pluginContext, pluginParam, mb);
    }

    @Override
    protected String getQuerySQL() throws Exception {
        String sql = super.getQuerySQL();

        // 取出最新的value值
        String lastValue = get(KEY);

        StringBuilder builder = new StringBuilder();
        builder.append("select * from (");
        builder.append(sql);
        builder.append(")t");
        // On the first run nothing is stored, so the filter is left out and every row is read.
        if (null != lastValue) {
            builder.append(" where ")
                    .append(qualifier)
                    .append(pluginParam.getIncrementUpdateColumn())
                    .append(qualifier)
                    .append(" > ")
                    .append(toSqlLiteral(lastValue));
        }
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
        if (null == item.getValue()) {
            // 空值跳过
            return record;
        }
        set(KEY, String.valueOf((Object) item.getValue()));
        setted = true;
        return record;
    }

    /**
     * Text that BigDecimal can parse stays unquoted, and anything else is quoted with its single
     * quotes doubled: 42 stays 42, 1e3 stays 1e3, and O'Brien becomes 'O''Brien'.
     */
    private static String toSqlLiteral(String value) {
        try {
            new BigDecimal(value);
            return value;
        } catch (NumberFormatException e) {
            return "'" + value.replace("'", "''") + "'";
        }
    }
}
