/*
 * Buffers records and writes them in batches of batchNum. For keyed tables, one lookup query
 * splits each batch into records whose key exists and new ones. New records are inserted in one
 * update script. Existing ones are either updated in a second script or reported as NO_OP,
 * depending on the write type. Tables without a key get every batch inserted. The callback hears
 * about each record only after its script returns.
 */
package com.callevex.plugin.collect.jdbc.writer.type;

import cn.hutool.core.collection.CollUtil;

import com.callevex.common.exception.BizException;
import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.data.DataWriteResultCallBack;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.collect.jdbc.writer.JDBCWriterPluginParam;
import com.callevex.plugin.collect.jdbc.writer.WriteType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.metamodel.BatchUpdateScript;
import org.apache.metamodel.data.DataSet;
import org.apache.metamodel.data.Row;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.query.FilterItem;
import org.apache.metamodel.query.LogicalOperator;
import org.apache.metamodel.query.Query;
import org.apache.metamodel.schema.Column;
import org.apache.metamodel.schema.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcBatchWriter extends JdbcWriter {

    private final static Logger log = LoggerFactory.getLogger(JdbcBatchWriter.class);

    /**
     * 单次批量大小
     */
    private final int batchNum;

    /**
     * Replaced rather than cleared on each flush, so doBatch works on a list that no later write
     * can touch.
     */
    private List<Record> buffer;

    public JdbcBatchWriter(JdbcDataContext ctx,
                           Table table,
                           JDBCWriterPluginParam pluginParam,
                           DataWriteResultCallBack callBack) {
        super(ctx, table, pluginParam, callBack);
        this.batchNum = pluginParam.getBatchNum();
        this.buffer = new ArrayList<>();
    }

    @Override
    public void write(Record record) {
        this.buffer.add(record);
        // With batchNum 3, the third record triggers a flush of all three. A batchNum of zero or
        // less flushes on every record.
        if (this.buffer.size() >= batchNum) {
            write0();
        }
    }

    @Override
    public void end() {
        // Writes the last partial batch, e.g. two records left over with batchNum 3.
        if (this.buffer.size() > 0) {
            write0();
        }
        this.buffer.clear();
    }

    private void write0() {
        List<Record> batch = this.buffer;
        // The buffer is swapped before the batch runs, so a batch that throws is not kept for end
        // to write again.
        this.buffer = new ArrayList<>();
        doBatch(batch);
    }

    private void doBatch(List<Record> list) {
        if (justInsert) {
            insertBatch(list);
        } else {
            Object[] result = groupRecords(list);
            // 插入列表
            List<Record> insertGroup = (List<Record>) result[0];
            // Inserts run before updates, so a later same-key record whose first record was new
            // finds that row already inserted.
            insertBatch(insertGroup);
            // 可更新列表
            List<Record> updateGroup = (List<Record>) result[1];
            // 需要根据策略更新
            if (pluginParam.getWriteType() == WriteType.INSERT_AND_UPDATE) {
                updateBatch(updateGroup);
            } else {
                batchWriteResult(updateGroup, DataWriteResult.NO_OP);
            }
        }
    }

    /**
     * 根据已存在的数据分组
     */
    private Object[] groupRecords(List<Record> list) {
        // recordMap holds the first record per key. Rows found in the table move their record from
        // the map to updateGroup, so whatever is left over is new.
        Map<String, Record> recordMap = new HashMap<>();
        List<Record> updateGroup = new ArrayList<>();
        List<Record> sameKeyRecords = new ArrayList<>();
        List<FilterItem> conditions = list.stream().map(record -> {
            RecordWhereCondition whereCondition = getWhereConditions(record);
            if (whereCondition.getFilterItems().size() == 0) {
                String msg = "数据中不包含主键字段：" + primaryColumns.keySet();
                log.error(msg);
                throw new BizException(msg);
            }
            // A later record with the same key is kept apart and updates the row after the first.
            if (null != recordMap.putIfAbsent(whereCondition.getKey(), record)) {
                sameKeyRecords.add(record);
            }
            // Each record becomes an AND of its key equalities. The list is later wrapped in one
            // FilterItem, which MetaModel's list constructor joins with OR, so a single query
            // covers the whole batch.
            return new FilterItem(LogicalOperator.AND, whereCondition.getFilterItems());
        }).collect(Collectors.toList());
        // The key columns are selected in the table's key order and joined with '_' here, as
        // RecordWhereCondition keys are.
        Query query = new Query().from(table)
                .select(primaryColumns.values().toArray(new Column[0]))
                .where(new FilterItem[]{new FilterItem(conditions)});
        try (DataSet dataSet = jdbcDataContext.executeQuery(query)) {
            while (dataSet.next()) {
                Row row = dataSet.getRow();
                // For a match, String.valueOf of each database value must equal the record value's
                // toString; e.g. a numeric id 7 and the text "7" both give "7". Removing the entry
                // means a second matching row for that key adds nothing.
                String key = Arrays.stream(row.getValues()).map(String::valueOf).collect(Collectors.joining("_"));
                if (recordMap.containsKey(key)) {
                    // 存在，则进入更新列表
                    updateGroup.add(recordMap.remove(key));
                }
            }
        }
        updateGroup.addAll(sameKeyRecords);
        // 剩下的为新增数据
        List<Record> insertGroup = new ArrayList<>(recordMap.values());
        return new Object[]{insertGroup, updateGroup};
    }

    private void updateBatch(List<Record> list) {
        if (CollUtil.isEmpty(list)) {
            return;
        }
        // All updates for the list run in one script. Each record sets its non-key items where its
        // key columns match.
        BatchUpdateScript batchUpdateScript = callback -> {
            for (Record record : list) {
                List<Item> updateColumns = getUpdateColumns(record);
                RecordWhereCondition whereCondition = getWhereConditions(record);
                buildUpdateRow(updateColumns, whereCondition.getFilterItems(), callback);
            }
        };
        this.jdbcDataContext.executeUpdate(batchUpdateScript);
        // Results are reported only after the script returns. If it throws, no record of the list
        // is reported.
        batchWriteResult(list, DataWriteResult.UPDATE);
    }

    private void insertBatch(List<Record> list) {
        if (CollUtil.isEmpty(list)) {
            return;
        }
        BatchUpdateScript batchUpdateScript = callback -> {
            for (Record record : list) {
                buildInsertRow(callback, record);
            }
        };
        this.jdbcDataContext.executeUpdate(batchUpdateScript);
        batchWriteResult(list, DataWriteResult.INSERT);
    }

    private void batchWriteResult(List<Record> list, DataWriteResult result) {
        for (Record record : list) {
            callBack.writeResult(record, result);
        }
    }
}
