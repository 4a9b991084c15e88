/*
 * Base reader that turns one SQL query over a JDBC connection into a sequence of Records. The
 * constructor opens the connection from the configured resource and records identifier quoting,
 * schema and database type. For full runs, or when a reset is requested, it also deletes the local
 * increment directory. init builds and runs the query, tunes fetching by data type and database,
 * and caches column metadata. hasNext advances the cursor, nextRecord converts each column through
 * getItem, and close releases the result set and connection.
 */
package com.callevex.plugin.collect.jdbc.reader.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.message.MessageBox;
import com.callevex.plugin.api.param.DataType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.api.resource.DBIResourcePlugin;
import com.callevex.plugin.collect.jdbc.reader.JDBCDataReader;
import com.callevex.plugin.collect.jdbc.reader.JDBCReaderPluginParam;
import com.callevex.plugin.collect.jdbc.reader.UpdateType;
import com.callevex.plugin.common.model.ReadType;
import com.callevex.plugin.common.util.JdbcDBType;
import com.callevex.plugin.common.util.Qualifier;
import com.callevex.plugin.common.util.VariableUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * 数据库数据读取器
 */
public abstract class AbstractJDBCDataReader implements JDBCDataReader {
    /**
     * A relative path, so it resolves against the process working directory; each flow and job
     * gets its own subdirectory.
     */
    private static final String DB_PATH = "node_data/";

    /** 信息记录器 */
    protected MessageBox mb;
    /** 插件参数 */
    protected JDBCReaderPluginParam pluginParam;
    /** 数据库连接 */
    private Connection connection;
    /** 结果集 */
    protected ResultSet resultSet;
    /** 列数 */
    private int columnCount;
    /** 字段java.sql.Types列表 */
    private int[] columnTypes;
    /** 字段type名称列表 */
    private String[] columnTypeNames;
    /** 字段名称 */
    protected String[] columnNames;
    /** 描述信息 */
    private ResultSetMetaData metaData;
    /** 数字格式化规则 */
    private NumberFormat[] numberFormats;
    /** 数据库类型 */
    private final JdbcDBType jdbcDBType;
    /** 默认为数据源配置连接的schema */
    private final String schema;
    /** 插件上下文 */
    private final PluginContext context;
    /** 增量更新数据目录，路径规则为 node_data/[流程编码]/[作业编码] */
    protected String incrementDataDir;
    /** 标识符转义字符 */
    protected String qualifier;
    /** 查询sql语句 */
    private String querySQL;

    public AbstractJDBCDataReader(PluginContext context, PluginParam param, MessageBox mb) throws Exception {
        this.pluginParam = (JDBCReaderPluginParam) param;
        this.mb = mb;

        // 数据库连接
        this.context = context;
        DBIResourcePlugin dbResource = context.resourcePlugin(pluginParam.getResourceCode());
        long connectBegin = System.currentTimeMillis();
        connection = dbResource.openConnection();
        long connectEnd = System.currentTimeMillis();
        this.mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
        this.mb.writeLog("数据库读取插件连接数据库耗时: {}ms", connectEnd-connectBegin);
        // 获取转义字符
        this.qualifier = connection.getMetaData().getIdentifierQuoteString();
        // 获取schema
        this.schema = dbResource.getSchema();
        // 获取数据库类型
        String dbProductName = connection.getMetaData().getDatabaseProductName();
        this.mb.writeLog("db product name: {}", dbProductName);
        this.jdbcDBType = JdbcDBType.of(dbProductName);

        this.mb.writeLog("读取来源:{}", pluginParam.getReadType().name());
        this.mb.writeLog("更新形式:{}", pluginParam.getUpdateType().getText());

        // 定义增量更新数据存储目录，与当前作业相关，在本地
        String flowCode = context.flowCode();
        String jobCode = context.jobCode();
        // Example: flow code F1 and job code J2 give node_data/F1/J2.
        this.incrementDataDir = DB_PATH + flowCode + "/" + jobCode;
        // 全量更新需要先清空增量信息
        if (pluginParam.getUpdateType() != UpdateType.FULL_UPDATE) {
            this.mb.writeLog("增量更新列:{}", pluginParam.getIncrementUpdateColumn());
            this.mb.writeLog("是否重置增量信息:{}", pluginParam.isResetIncrementUpdateData());
            if (pluginParam.isResetIncrementUpdateData()) {
                cleanIncrementData();
            }
        } else {
            cleanIncrementData();
        }
        this.mb.writeLog("数据形式:{}, {}", pluginParam.getDataType().name(), pluginParam.getBatchNum());
    }

    /**
     * 清空增量抽取数据
     */
    protected void cleanIncrementData() {
        File incrementDir = new File(incrementDataDir);
        if (incrementDir.exists()) {
            // FileUtil.del removes the directory with its contents; a failure is only logged,
            // never thrown.
            boolean deleted = FileUtil.del(incrementDir);
            mb.writeLog("删除增量数据目录{}{}", incrementDataDir, deleted ? "成功" : "失败");
        }
    }

    /**
     * 获取查询sql语句
     * @return
     */
    protected String getQuerySQL() throws Exception {
        // Custom SQL is used as written after variable substitution, and the table and column
        // settings are then ignored.
        if (ReadType.FROM_SQL == pluginParam.getReadType()) {
            String sql = pluginParam.getSql();
            return VariableUtil.replaceVariables(sql, this.context);
        }
        String columns;
        // Added columns have no source column, so they are left out of the SELECT, and each source
        // name is wrapped in the driver's quote string. Example: with a double-quote string and
        // columns id and name, the query becomes SELECT "id", "name" FROM plus the table that
        // Qualifier.wrap qualifies with the schema.
        if (CollUtil.isNotEmpty(pluginParam.getColumns())) {
            List<String> selectColumns = pluginParam.getColumns().stream()
                    .filter(field -> !field.isAddColumn())
                    .map(outputField -> qualifier + outputField.getSrcColumnName() + qualifier)
                    .collect(Collectors.toList());
            columns = String.join(", ", selectColumns);
        } else {
            columns = "*";
        }
        return "SELECT " + columns + " FROM " + Qualifier.wrap(connection, schema, pluginParam.getTable());

    }

    /**
     * 预估数据条数
     */
    @Override
    public long estimateDataNum() {
        // The query is wrapped as a derived table aliased t so any SELECT can be counted. querySQL
        // is assigned in init; until then this text is not a valid query, the failure is logged
        // and 0 is returned.
        String countSQL = "SELECT COUNT(1) AS num FROM (" + querySQL + ")t";
        try (PreparedStatement pstmt = connection.prepareStatement(countSQL);
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                // If the driver rejects getInt for the count, getLong reads the same column.
                try {
                    return rs.getInt(1);
                } catch (Exception e) {
                    return rs.getLong(1);
                }
            }
        } catch (Exception e) {
            mb.writeExceptionLog(e);
        }
        return 0;
    }

    @Override
    public void init() throws Exception {
        querySQL = this.getQuerySQL();
        mb.writeLog("sql:{}", querySQL);

        PreparedStatement statement;
        // Stream mode uses a forward-only, read-only cursor. For JdbcDBType.MySQL, a fetch size of
        // Integer.MIN_VALUE makes that driver stream rows one at a time. For
        // JdbcDBType.POSTGRESQL, fetching 100 rows per round trip only takes effect with
        // auto-commit off.
        if (DataType.STREAM == pluginParam.getDataType()) {
            statement = connection.prepareStatement(querySQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (JdbcDBType.MySQL == jdbcDBType) {
                statement.setFetchSize(Integer.MIN_VALUE);
            }
            if (JdbcDBType.POSTGRESQL == jdbcDBType) {
                statement.setFetchSize(100);
                connection.setAutoCommit(false);
            }
        } else {
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(querySQL);
            statement.setFetchSize(pluginParam.getBatchNum());
        }

        resultSet = statement.executeQuery();
        metaData = resultSet.getMetaData();
        columnCount = metaData.getColumnCount();
        columnTypes = new int[columnCount];
        columnTypeNames = new String[columnCount];
        columnNames = new String[columnCount];
        numberFormats = new NumberFormat[columnCount];
        // 设置结果集列信息
        for (int i = 1; i <= columnCount; i++) {
            columnTypes[i - 1] = metaData.getColumnType(i);
            columnTypeNames[i - 1] = metaData.getColumnTypeName(i);
            columnNames[i - 1] = metaData.getColumnLabel(i);
        }
    }

    @Override
    public boolean hasNext() throws Exception {
        // nextRecord reads whichever row the last call here moved to, so calling this twice
        // without nextRecord skips a row.
        return resultSet.next();
    }

    @Override
    public Record nextRecord() throws Exception {
        Record record = new Record();

        for (int i=1; i<=columnCount; i++) {
            record.add(getItem(i));
        }
        return record;
    }

    @Override
    public void close() throws Exception {
        // Each resource is set to null after closing, so a repeated close skips it and disconnect
        // info is sent only once.
        if (null != resultSet) {
            resultSet.close();
            resultSet = null;
        }

        if (null != connection) {
            connection.close();
            connection = null;
            mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
        }
        columnTypes = null;
        columnTypeNames = null;
        columnNames = null;
        numberFormats = null;
    }

    /**
     * Chooses the conversion from the JDBC type cached for the column; unlisted types fall through
     * to text via getString.
     */
    public Item getItem(int index) throws Exception {

        switch (columnTypes[index - 1]) {
            // Copies the stream into memory in 1024-byte chunks. A null stream gives a BYTE_ARRAY
            // item with a null value, not a NULL item.
            case Types.LONGVARBINARY:
                try (InputStream is = resultSet.getBinaryStream(index);
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    if (null == is) {
                        return new Item(columnNames[index - 1], ItemType.BYTE_ARRAY, null);
                    }
                    int buf_size = 1024;
                    byte[] buffer = new byte[buf_size];
                    int len;
                    while ((len = is.read(buffer, 0, buf_size)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    return new Item(columnNames[index-1], ItemType.BYTE_ARRAY, bos.toByteArray());
                }
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                // A positive scale gives plain text in the default locale, with no grouping and at
                // most scale fraction digits. Example: scale 2 and 3.456 give 3.46, and 1234.50
                // gives 1234.5. Each format is made once per column and reused for later rows. A
                // scale of zero or less goes through getString.
                if (metaData.getScale(index) > 0) {
                    BigDecimal col = resultSet.getBigDecimal(index);
                    if (col != null) {
                        if (numberFormats[index-1] == null) {
                            NumberFormat nf = NumberFormat.getInstance();
                            nf.setGroupingUsed(false);
                            nf.setMaximumFractionDigits(metaData.getScale(index));
                            numberFormats[index-1] = nf;
                        }
                        return new Item(columnNames[index-1],ItemType.STRING, numberFormats[index-1].format(col));
                    }
                    return new Item(columnNames[index-1],ItemType.NULL, null);
                } else {
                    return ofNull(columnNames[index-1], getString(index));
                }

            case Types.DATE:
                // For JdbcDBType.HIVE, getDate is used as is, and a SQL null stays a DATE item
                // holding null. Other databases read a Timestamp and wrap its milliseconds in a
                // hutool DateTime.
                if (JdbcDBType.HIVE == jdbcDBType) {
                    Date date = resultSet.getDate(index);
                    return new Item(columnNames[index-1],ItemType.DATE, date);
                } else {
                    Timestamp ts = resultSet.getTimestamp(index);
                    if (null == ts) {
                        return new Item(columnNames[index-1],ItemType.NULL, null);
                    }
                    return new Item(columnNames[index-1],ItemType.DATE,
                            DateTime.of(ts.getTime()));
                }
            case Types.TIME:
                // TIME has no null check, so a null time becomes a DATE item with a null value.
                return new Item(columnNames[index-1], ItemType.DATE, resultSet.getTime(index));
            case Types.TIMESTAMP: {
                Timestamp ts = resultSet.getTimestamp(index);
                if (null == ts) {
                    return new Item(columnNames[index-1],ItemType.NULL, null);
                }
                // A type name containing DATE, in any case (SMALLDATETIME for example), gives a
                // DATE item at millisecond precision. Other type names keep the Timestamp with its
                // nanoseconds as a TIMESTAMP item.
                if (isDateOrDateTime(columnTypeNames[index - 1])) {
                    return new Item(columnNames[index-1],ItemType.DATE,
                            DateTime.of(ts.getTime()));
                } else {
                    return new Item(columnNames[index-1],ItemType.TIMESTAMP, ts);
                }
            }
            case Types.BLOB : {
                Blob blob = resultSet.getBlob(index);
                if (null == blob) {
                    return new Item(columnNames[index - 1], ItemType.BYTE_ARRAY, null);
                }
                long length = blob.length();
                // Blob positions start at 1, and the whole value is read into memory at once.
                byte[] bytes = blob.getBytes(1, (int)length);
                return new Item(columnNames[index-1], ItemType.BYTE_ARRAY, bytes);
            }
            case Types.CLOB:
                return new Item(columnNames[index-1],ItemType.STRING, clobToString(resultSet.getClob(index)));
            default:
                return ofNull(columnNames[index-1], getString(index));
        }
    }

    /**
     * 判断字段类型是否为 datetime 或 date 类型
     * @param columnTypeName 字段类型名
     * @return 是
     */
    public boolean isDateOrDateTime(String columnTypeName) {
        String upperName = columnTypeName.toUpperCase();
        return upperName.contains("DATE") || upperName.contains("DATETIME");
    }

    public String clobToString(Clob clob) throws IOException, SQLException {
        if (clob == null) {
            return null;
        }
        try (Reader reader = clob.getCharacterStream()) {
            return IOUtils.toString(reader);
        }
    }

    /**
     * Only null becomes a NULL item; an empty string stays a STRING item.
     */
    private Item ofNull(String columnName, String value) {
        if (null == value) {
            return new Item(columnName, ItemType.NULL, null);
        } else {
            return new Item(columnName, ItemType.STRING, value);
        }
    }

    /**
     * Reads a column as text. If an SQLException message contains the driver marker text, the
     * error is swallowed and null is returned without a retry. Other SQL errors are logged, and
     * the bytes fallback is still tried. When the string is null or empty, databases other than
     * JdbcDBType.HIVE retry with getBytes decoded as UTF-8. If those bytes are null, the first
     * value is kept.
     */
    private String getString(int i) {
        // SQLServer 2000 驱动读取失败时不再尝试；值为空时再通过getBytes(i)读取
        boolean getStringError = false;
        String obj = null;
        try {
            obj = resultSet.getString(i);
        } catch (SQLException e1) {
            if (!e1.getMessage().contains("[SQLServer 2000 Driver for JDBC]")) {
                mb.writeExceptionLog(e1);
            } else {
                getStringError = true;
            }
        }
        if (!getStringError && (null == obj || StrUtil.isEmpty(obj))) {
            try {
                if (JdbcDBType.HIVE == jdbcDBType) {
                    return obj;
                } else {
                    byte[] bytes = resultSet.getBytes(i);
                    if (null == bytes) {
                        return obj;
                    } else {
                        obj = new String(bytes, StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                if (!e.getMessage().contains("[SQLServer 2000 Driver for JDBC]")) {
                    mb.writeExceptionLog(e);
                }
            }
        }
        return obj;
    }
}
