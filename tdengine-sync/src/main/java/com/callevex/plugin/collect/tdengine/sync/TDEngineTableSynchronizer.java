/*
 * Copies the rows of one source table into one destination table over two JDBC connections, which
 * close releases. The constructor builds MetaModel contexts that use the back-quoting rewriter,
 * loads the metadata of both tables and keeps the source columns that are not tags. sync then
 * streams the source rows, optionally filtered by raw condition text, and writes them to the
 * destination in batch updates of up to 1000 rows. The values of each inserted row are
 * Java-serialized to grow a byte total that getTotalSize reports.
 */
package com.callevex.plugin.collect.tdengine.sync;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.tdengine.common.TDEngineUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.metamodel.BatchUpdateScript;
import org.apache.metamodel.data.DataSet;
import org.apache.metamodel.data.Row;
import org.apache.metamodel.insert.RowInsertionBuilder;
import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.query.FilterItem;
import org.apache.metamodel.query.Query;
import org.apache.metamodel.schema.Column;
import org.apache.metamodel.schema.Table;
import org.apache.metamodel.schema.TableType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tdengine单表同步器，用于tdengine单张表的数据同步
 */
public class TDEngineTableSynchronizer {
    private static final Logger log = LoggerFactory.getLogger(TDEngineTableSynchronizer.class);
    /**
     * Rows are buffered up to this count before each destination write, so 2500 rows are written
     * as 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private final Connection srcConn;

    private final Connection destConn;

    private final String queryCondition;

    private final JdbcDataContext srcContext;

    private final JdbcDataContext destContext;

    private final Table srcTable;

    private final Table destTable;

    private final List<Column> columns;

    /**
     * Grows inside batchInsert and is meaningful only after sync has returned.
     */
    private long totalSize;

    public TDEngineTableSynchronizer(Connection srcConn, Connection destConn,
                                     String srcDB, String srcTableName,
                                     String destDB, String destTableName,
                                     String queryCondition) {
        this.srcConn = srcConn;
        this.destConn = destConn;
        this.queryCondition = queryCondition;

        // Only entries of the plain table type are requested from the metadata.
        TableType[] tableTypes = {TableType.TABLE};

        this.srcContext = new JdbcDataContext(this.srcConn, tableTypes, srcDB);
        srcContext.setQueryRewriter(new TDEngineQueryRewriter(srcContext));

        this.srcTable = TDEngineUtil.getTableInfo(this.srcContext, srcConn, srcDB, srcTableName);
        if (null == this.srcTable) {
            throw new IllegalArgumentException("源表" + srcTableName + "不存在");
        }

        List<Column> srcColumns = this.srcTable.getColumns();
        this.columns = new ArrayList<>();
        if (CollUtil.isNotEmpty(srcColumns)) {
            for (Column col : srcColumns) {
                // Columns whose remarks equal TAG are skipped, so tag values are never copied and
                // the other columns are written by name.
                if (null != col.getRemarks() && col.getRemarks().equals("TAG")) {
                    continue;
                }
                columns.add(col);
            }
        }

        this.destContext = new JdbcDataContext(this.destConn, tableTypes, destDB);
        destContext.setQueryRewriter(new TDEngineQueryRewriter(destContext));

        // If either lookup throws, no instance exists, so the caller must close both connections
        // itself.
        this.destTable = TDEngineUtil.getTableInfo(this.destContext, this.destConn, destDB, destTableName);
        if (null == this.destTable) {
            throw new IllegalArgumentException("目标表" + destTableName + "不存在");
        }


    }


    /**
     * Each connection is closed in its own try, so a failure on the source does not stop the
     * destination from closing. SQL errors are only logged.
     */
    public void close() {
        try {
            srcConn.close();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        try {
            destConn.close();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 开始同步数据
     */
    public long sync() {
        Query query = new Query()
                .from(srcTable)
                .selectAll();
        // A null condition means no filter: every row is copied.
        if (null != queryCondition) {
            // The condition string is used as raw filter text, exactly as QueryCondition produced
            // it.
            query.where(new FilterItem(queryCondition));
        }
        long count = 0;
        // try-with-resources closes the data set even when an insert throws, and the exception
        // still propagates out of sync.
        try (DataSet ds = this.srcContext.executeQuery(query)) {
            List<Row> container = new ArrayList<>();
            while (ds.next()) {
                Row row = ds.getRow();
                container.add(row);
                if (container.size() >= BATCH_SIZE) {
                    this.batchInsert(container);
                    // 累计插入的行数
                    count += container.size();
                    // 清除集合中的元素，防止内存溢出
                    container.clear();
                }
            }

            // Writes the rows left over after the last full batch. With 2500 rows the loop writes
            // two batches and this call writes 500, while with 0 rows batchInsert returns at once
            // and count stays 0.
            this.batchInsert(container);
            count += container.size();
            container.clear();
        }

        return count;
    }


    private void batchInsert(List<Row> rows) {
        if (CollUtil.isEmpty(rows)) {
            return;
        }

        // All rows of one batch go through a single executeUpdate, and each row is inserted into
        // the destination table by name.
        this.destContext.executeUpdate((BatchUpdateScript) callback -> {
            for (Row row : rows) {
                // 创建插入动作
                RowInsertionBuilder builder = callback.insertInto(this.destTable.getName());
                // 将每数据行的数据设置到插入动作上
                List<Object> values = new ArrayList<>();
                for (Column column : this.columns) {
                    Object value = row.getValue(column);
                    // The value is set under the source column's name, so the destination needs a
                    // column with the same name.
                    builder.value(column.getName(), value);
                    values.add(value);
                }
                // 执行插入动作
                builder.execute();

                // 累积数据的大小
                this.accumulateDataSize(values);
                values.clear();
            }
        });
    }

    /**
     * Measures the values by Java serialization into a new buffer, so the count includes stream
     * headers and class descriptors. If a value cannot be serialized, the error is logged and that
     * row adds nothing.
     */
    private void accumulateDataSize(List<Object> values) {
        if (CollUtil.isEmpty(values)) {
            return;
        }

        try (
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream)) {
            for (Object value : values) {
                objectOutputStream.writeObject(value);
            }
            objectOutputStream.flush();
            totalSize += byteOutputStream.toByteArray().length;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    public long getTotalSize() {
        return totalSize;
    }
}
