package com.callevex.plugin.collect.jdbc.reader;

import com.callevex.plugin.api.record.Record;

public interface JDBCDataReader {

    /**
     * 初始化
     * @throws Exception
     */
    void init()throws Exception;

    /**
     * 是否还有下一条数据
     * @return
     * @throws Exception
     */
    boolean hasNext()throws Exception;

    /**
     * 读取下一条数据
     * @return
     * @throws Exception
     */
    Record nextRecord()throws Exception;

    /**
     * 读取结束后关闭数据库连接相关资源
     * @throws Exception
     */
    void close()throws Exception;

    /**
     * Estimated number of rows the query will return. Returns 0 when the count query
     * fails.
     */
    long estimateDataNum();
}
