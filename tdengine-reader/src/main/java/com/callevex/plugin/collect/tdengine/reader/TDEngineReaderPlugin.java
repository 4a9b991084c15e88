/*
 * Reads rows from a TDEngine database over JDBC and turns each row into a Record of typed Items.
 * init opens the connection from a resource plugin and keeps the context variables. begin builds
 * the query, runs it and caches column types, type names and labels. Only then can estimateDataNum
 * count rows, and the host can alternate hasNext and next. end closes the result set and then the
 * connection. The query is either user SQL with variables substituted or a SELECT built from a
 * table and column list, and each column value is converted according to its JDBC type code.
 */
package com.callevex.plugin.collect.tdengine.reader;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginContextParam;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.IDataReadPlugin;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.DataType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.api.resource.DBIResourcePlugin;
import com.callevex.plugin.common.model.OutputField;
import com.callevex.plugin.common.model.ReadType;

import java.io.ByteArrayOutputStream;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * @description: TDEngine读取插件
 */
public class TDEngineReaderPlugin extends Plugin {
    /**
     * Constructor to be used by plugin manager for plugin instantiation.
     * Your plugins have to provide constructor with this exact signature to
     * be successfully loaded by manager.
     */
    public TDEngineReaderPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class TDEngineIDataReadPlugin extends MessageBoxWrapper implements IDataReadPlugin, ExtensionPoint {
        private Connection connection;
        private ResultSet resultSet;
        private int columnCount;
        /**
         * Holds JDBC type codes at 0-based positions, while JDBC columns count from 1, so every
         * lookup uses index - 1.
         */
        private int[] columnTypes;
        private String[] columnTypeNames;
        private String[] columnNames;
        private ResultSetMetaData metaData;
        /**
         * One format per column, created lazily by getItem on the first non-null value with
         * positive scale and then reused for later rows.
         */
        private NumberFormat[] numberFormats;
        private TDEngineReaderPluginParam pluginParam;
        private List<PluginContextParam> variables;
        /**
         * Set by begin; estimateDataNum wraps this text, so it relies on begin having run first.
         */
        private String sql;

        private PluginContext context;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            this.pluginParam = (TDEngineReaderPluginParam) param;
            this.context = context;
            // The configured resource code picks the database resource, and the logged connect
            // time covers only openConnection.
            DBIResourcePlugin dbResource = context.resourcePlugin(pluginParam.getResourceCode());
            long connectBegin = System.currentTimeMillis();
            this.connection = dbResource.openConnection();
            long connectEnd = System.currentTimeMillis();
            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            mb.writeLog("连接TDEngine耗时{}ms", connectEnd - connectBegin);
            // Kept for getQuerySQL, which substitutes these values into user SQL when begin runs.
            this.variables = context.variables();
            mb.writeLog("读取来源:{}", pluginParam.getReadType().name());
            mb.writeLog("数据形式:{}, {}", pluginParam.getDataType().name(), pluginParam.getBatchNum());
        }

        private String getQuerySQL() {
            if (ReadType.FROM_SQL == pluginParam.getReadType()) {
                String sql = pluginParam.getSql();
                for (PluginContextParam param : variables) {
                    // The contains test matches the code literally and only decides whether to
                    // substitute; the actual replacement matches getRegExp as a regular
                    // expression.
                    if (sql.contains(param.getCode())) {
                        String replace;
                        // Supplier values are evaluated at substitution time, once for each
                        // variable found in the SQL; other values use toString.
                        if (param.getValue() instanceof Supplier) {
                            replace = ((Supplier<String>) param.getValue()).get();
                        } else {
                            replace = param.getValue().toString();
                        }

                        mb.writeLog("替换变量：{}， 值：{}", param.getCode(), replace);
                        // replaceAll treats getRegExp as a regex; the value is quoted, so '$' and
                        // '\' in it stay as they are.
                        sql = sql.replaceAll(param.getRegExp(), Matcher.quoteReplacement(replace));
                    }
                }
                return sql;
            } else {
                String columns;
                if (CollUtil.isNotEmpty(pluginParam.getColumns())) {
                    // Fields flagged isAddColumn are left out, and the rest contribute their
                    // source column names; e.g. a, b (flagged), c on table t gives SELECT a, c
                    // FROM `t`.
                    List<String> selectColumns = pluginParam.getColumns().stream().filter(field -> !field.isAddColumn()).map(OutputField::getSrcColumnName).collect(Collectors.toList());
                    columns = String.join(", ", selectColumns);
                } else {
                    columns = "*";
                }
                return "SELECT " + columns + " FROM `" + pluginParam.getTable() + "`";
            }
        }

        @Override
        public long estimateDataNum() {
            // Wraps the query as a derived table aliased t; e.g. SELECT * FROM `m` becomes SELECT
            // COUNT(1) AS num FROM (SELECT * FROM `m`)t.
            String countSQL = "SELECT COUNT(1) AS num FROM (" + this.sql + ")t";
            try (PreparedStatement pstmt = this.connection.prepareStatement(countSQL)) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // getInt is tried first and getLong only if it throws; an empty result or
                        // any failure, which is logged, yields 0.
                        try {
                            return rs.getInt(1);
                        } catch (Exception e) {
                            return rs.getLong(1);
                        }
                    }
                }
            } catch (Exception e) {
                mb.writeExceptionLog(e);
            }
            return 0L;
        }

        @Override
        public DataNumEstimateType estimateType() {
            return DataNumEstimateType.STATIC_NUM;
        }

        @Override
        public void begin() throws Exception {
            this.sql = getQuerySQL();
            mb.writeLog("sql:{}", this.sql);

            PreparedStatement statement;
            // Stream mode uses a forward-only, read-only cursor with a fixed fetch size of 500,
            // while other modes fetch getBatchNum rows at a time.
            if (DataType.STREAM == pluginParam.getDataType()) {
                statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                statement.setFetchSize(500);
            } else {
                statement = connection.prepareStatement(sql);
                statement.setFetchSize(this.pluginParam.getBatchNum());
            }
            this.resultSet = statement.executeQuery();
            metaData = this.resultSet.getMetaData();
            this.columnCount = metaData.getColumnCount();
            this.columnTypes = new int[this.columnCount];
            this.columnTypeNames = new String[this.columnCount];
            this.columnNames = new String[this.columnCount];
            this.numberFormats = new NumberFormat[this.columnCount];
            // Caches metadata once per query, so getItem needs no per-row metadata calls; labels
            // are used, so SQL aliases become the item names.
            for (int i = 1; i <= this.columnCount; i++) {
                this.columnTypes[i - 1] = metaData.getColumnType(i);
                this.columnTypeNames[i - 1] = metaData.getColumnTypeName(i);
                this.columnNames[i - 1] = metaData.getColumnLabel(i);
            }
        }

        @Override
        public void end() throws Exception {
            // Closes the result set before its connection and nulls each field, so a second end
            // call skips both closes and sends disconnect info only once.
            if (null != resultSet) {
                resultSet.close();
                resultSet = null;
            }
            if (null != this.connection) {
                this.connection.close();
                this.connection = null;
                mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getResourceCode());
            }
            this.columnTypes = null;
            this.columnTypeNames = null;
            this.columnNames = null;
            this.numberFormats = null;
        }

        @Override
        public boolean hasNext() throws Exception {
            // Advances the cursor; next reads whatever row is current, so each next must follow a
            // true hasNext.
            return this.resultSet.next();
        }

        @Override
        public Record next() throws Exception {
            Record record = new Record();
            for (int i = 1; i <= this.columnCount; i++) {
                record.add(this.getItem(i));
            }
            return record;
        }

        @Override
        public Item getItem(int index) throws Exception {
            // index is 1-based like JDBC and chooses the conversion by the column's cached type
            // code.
            switch (this.columnTypes[index - 1]) {
                case Types.LONGVARBINARY:
                    try (
                            InputStream is = this.resultSet.getBinaryStream(index);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ) {
                        if (null == is) {
                            return new Item(this.columnNames[index - 1], ItemType.BYTE_ARRAY, null);
                        }
                        // Copies the stream in 1024-byte chunks until read returns -1, so values
                        // of any length are read in full.
                        int buf_size = 1024;
                        byte[] buffer = new byte[buf_size];
                        int len = 0;
                        while ((len = is.read(buffer, 0, buf_size)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        return new Item(this.columnNames[index - 1], ItemType.BYTE_ARRAY, bos.toByteArray());
                    }
                case Types.REAL:
                case Types.FLOAT:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.NUMERIC:
                    // With positive scale the value is formatted without grouping and with at most
                    // scale fraction digits, in the default locale. E.g. scale 2 turns 1234.567
                    // into "1234.57" and 1234.5 into "1234.5", because trailing zeros are not
                    // forced.
                    if (metaData.getScale(index) > 0) {
                        BigDecimal col = this.resultSet.getBigDecimal(index);
                        if (col != null) {
                            if (this.numberFormats[index - 1] == null) {
                                NumberFormat nf = NumberFormat.getInstance();
                                nf.setGroupingUsed(false);
                                nf.setMaximumFractionDigits(metaData.getScale(index));
                                this.numberFormats[index - 1] = nf;
                            }
                            return
                                    new Item(this.columnNames[index - 1],
                                            ItemType.STRING,
                                            this.numberFormats[index - 1].format(col));
                        } else {
                            return
                                    new Item(this.columnNames[index - 1],
                                            ItemType.NULL,
                                            null);
                        }
                    } else {
                        // Scale 0 or less falls back to the driver's string form through
                        // getString.
                        return ofNull(this.columnNames[index - 1], getString(index));
                    }
                case Types.TIME:
                    Time time = this.resultSet.getTime(index);
                    if (null == time) {
                        return new Item(this.columnNames[index - 1], ItemType.NULL, null);
                    }
                    return new Item(this.columnNames[index - 1], ItemType.DATE, time);
                case Types.TIMESTAMP:
                    Timestamp ts = this.resultSet.getTimestamp(index);
                    if (null == ts) {
                        return new Item(this.columnNames[index - 1], ItemType.NULL, null);
                    } else {
                        // A TIMESTAMP column whose type name contains DATE becomes a DATE item
                        // holding the same millisecond instant; any other keeps the raw Timestamp.
                        if (isDateOrDateTime(this.columnTypeNames[index - 1])) {
                            return new Item(this.columnNames[index - 1], ItemType.DATE, DateTime.of(ts.getTime()));
                        }
                        return new Item(this.columnNames[index - 1], ItemType.TIMESTAMP, ts);
                    }
                case Types.DATE:
                    // Reads DATE columns through getTimestamp, so any time-of-day part the driver
                    // returns is kept.
                    ts = this.resultSet.getTimestamp(index);
                    if (null == ts) {
                        return new Item(this.columnNames[index - 1], ItemType.NULL, null);
                    } else {
                        return new Item(this.columnNames[index - 1], ItemType.DATE, DateTime.of(ts.getTime()));
                    }
                case Types.BLOB:
                    Blob blob = resultSet.getBlob(index);
                    if (null == blob) {
                        return new Item(this.columnNames[index - 1], ItemType.BYTE_ARRAY, null);
                    }
                    long length = blob.length();
                    // Blob positions start at 1, so this reads the whole value in one call.
                    byte[] bytes = blob.getBytes(1, (int) length);
                    return new Item(this.columnNames[index - 1], ItemType.BYTE_ARRAY, bytes);
                case Types.CLOB:
                    // A null CLOB still gives a STRING item whose value is null, not a NULL item.
                    return new Item(this.columnNames[index - 1], ItemType.STRING, clobToString(resultSet.getClob(index)));
                default:
                    return ofNull(this.columnNames[index - 1], getString(index));
            }
        }

        /**
         * Case-insensitive substring test; e.g. "datetime" gives true and "TIMESTAMP" gives false.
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
         * Maps a null string to a NULL item and any other string, including "", to a STRING item.
         */
        private Item ofNull(String columnName, String value) {
            if (null == value) {
                return new Item(columnName, ItemType.NULL, null);
            } else {
                return new Item(columnName, ItemType.STRING, value);
            }
        }

        /**
         * A SQLException from getString yields null without logging. If getBytes returns null, the
         * original null or "" is returned. If getBytes throws, the exception is logged and the
         * original string is returned.
         */
        private String getString(int i) {
            boolean getStringError = false;
            String obj = null;
            try {
                obj = this.resultSet.getString(i);
            } catch (SQLException e1) {
                getStringError = true;
            }
            if (!getStringError) {
                // 字符串为空时改按字节读取并以UTF-8解码
                if (null == obj || StrUtil.isEmpty(obj)) {
                    try {
                        byte[] bytes = this.resultSet.getBytes(i);
                        if (null == bytes) {
                            return obj;
                        } else {
                            return new String(bytes, StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                        mb.writeExceptionLog(e);
                    }
                }
                return obj;
            }
            return null;
        }

        @Override
        public PluginType type() {
            return PluginType.READER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return TDEngineReaderPluginParam.class;
        }

        @Override
        public String configComponent() {
            // Names the front-end form the host shows for configuring this reader.
            return "TDEngineReaderConfigForm";
        }
    }
}
