/*
 * Adds a local RocksDB key-value store to the base JDBC reader so incremental subclasses can keep
 * progress between runs. The base constructor opens the database connection and computes
 * incrementDataDir. This constructor then creates that directory and opens the store in it, and
 * subclasses use the string or byte-array get and set methods. close shuts the JDBC side first
 * and, even if that throws, flushes, compacts and closes the store.
 */
package com.callevex.plugin.collect.jdbc.reader.impl;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.PluginParam;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.rocksdb.FlushOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * 数据库数据增量读取器
 */
public abstract class AbstractJDBCDataColumnIncrementReader extends AbstractJDBCDataReader {

    /** 存储增量更新的相关信息 */
    private RocksDB db;
    private Options options;

    /**
     * The base constructor may have just deleted the directory for a reset, so it is created again
     * here; createIfMissing then lets RocksDB.open build an empty store there.
     */
    public AbstractJDBCDataColumnIncrementReader(PluginContext context, PluginParam param, MessageBox mb) throws Exception {
        super(context, param, mb);
        // 创建增量数据存储目录
        File dataDir = new File(incrementDataDir);
        if (!dataDir.exists()) {
            boolean created = dataDir.mkdirs();
            if (!created) {
                throw new UnsupportedOperationException("创建增量抽取数据目录失败，请检查是否权限不足/磁盘空间不足等！");
            }
        }
        try {
            //加载数据库
            RocksDB.loadLibrary();
            //创建option对象
            options = new Options().setCreateIfMissing(true);
            //数据库路径
            db = RocksDB.open(options, incrementDataDir);
        } catch (RocksDBException e) {
            mb.writeExceptionLog(e);
            // A constructor that throws gives the caller no object to close, so the JDBC
            // connection opened by the base constructor is released here; db is still null, so
            // only the base part runs.
            close();
            throw new UnsupportedOperationException("rocksdb打开失败");
        }
    }

    protected void set(String key, String value) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        db.put(keyBytes, valueBytes);
    }
    /**
     * Both get overloads return null for an absent key and decode values as UTF-8, the same
     * charset the string set uses.
     */
    public String get(String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = db.get(keyBytes);
        if (null == valueBytes) {
            return null;
        }
        return new String(valueBytes, StandardCharsets.UTF_8);
    }

    public String get(byte[] key) throws Exception {
        byte[] valueBytes = db.get(key);
        if (null == valueBytes) {
            return null;
        }
        return new String(valueBytes, StandardCharsets.UTF_8);
    }

    protected void set(byte[] key, byte[] value) throws Exception {
        db.put(key, value);
    }

    @Override
    public void close() throws Exception {
        try {
            super.close();
        } finally {
            if (null != db) {
                try (FlushOptions flushOptions = new FlushOptions()) {
                    db.flush(flushOptions);
                }
                db.flushWal(true);
                db.compactRange();
                db.close();
                db = null;
            }
            if (null != options) {
                options.close();
                options = null;
            }
        }
    }

}
