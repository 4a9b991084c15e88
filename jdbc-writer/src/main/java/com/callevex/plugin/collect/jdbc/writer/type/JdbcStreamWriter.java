/*
 * Writes each record at once. For keyed tables it first counts rows that match the record's key,
 * then updates, skips with NO_OP or inserts, depending on the write type. Tables without a key
 * always insert. Each insert or update runs in its own update script and is reported right after
 * it.
 */
package com.callevex.plugin.collect.jdbc.writer.type;

import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.data.DataWriteResultCallBack;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.collect.jdbc.writer.JDBCWriterPluginParam;
import com.callevex.plugin.collect.jdbc.writer.WriteType;

import java.util.List;

import org.apache.metamodel.data.DataSet;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.query.FilterItem;
import org.apache.metamodel.query.LogicalOperator;
import org.apache.metamodel.query.Query;
import org.apache.metamodel.schema.Table;

public class JdbcStreamWriter extends JdbcWriter {

    public JdbcStreamWriter(JdbcDataContext ctx,
                            Table table,
                            JDBCWriterPluginParam pluginParam,
                            DataWriteResultCallBack callBack) {
        super(ctx, table, pluginParam, callBack);
    }

    @Override
    public void write(Record record) {
        if (!justInsert) {
            // 存在主键
            RecordWhereCondition whereCondition = getWhereConditions(record);
            boolean exists = recordExists(whereCondition.getFilterItems());
            if (exists) {
                if (pluginParam.getWriteType() == WriteType.INSERT_AND_UPDATE) {
                    List<Item> updateColumns = getUpdateColumns(record);
                    // Only non-key items are set, while the key items go into the WHERE filter.
                    update(updateColumns, whereCondition.getFilterItems());
                    callBack.writeResult(record, DataWriteResult.UPDATE);
                    return;
                } else {
                    callBack.writeResult(record, DataWriteResult.NO_OP);
                    return;
                }
            }
        }
        // Reached for keyless tables and for keys not yet in the table.
        insert(record);
        callBack.writeResult(record, DataWriteResult.INSERT);
    }

    /**
     * Nothing is buffered, so end has no work.
     */
    @Override
    public void end() {

    }

    private void insert(Record record) {
        this.jdbcDataContext.executeUpdate(callback -> this.buildInsertRow(callback, record));
    }

    private void update(List<Item> updateColumns, List<FilterItem> filterItems) {
        this.jdbcDataContext.executeUpdate(callback -> buildUpdateRow(updateColumns, filterItems, callback));
    }

    /**
     * Counts rows matching all key equalities together. The count is read through toString and
     * parsed, so it works whatever numeric type it comes back as, up to int range.
     */
    private boolean recordExists(List<FilterItem> filterItems) {
        Query query = new Query().from(table)
                .selectCount()
                .where(new FilterItem[]{new FilterItem(LogicalOperator.AND, filterItems)});
        try (DataSet dataSet = jdbcDataContext.executeQuery(query)) {
            // A count query yields one row, so the result of next is not checked.
            dataSet.next();
            int num = Integer.parseInt(dataSet.getRow().getValue(0).toString());
            return num > 0;
        }
    }
}
