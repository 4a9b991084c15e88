/*
 * Holds the settings the Hive load writer reads: the two resource codes, the target table, the CSV
 * delimiter, whether to overwrite, whether to delete the uploaded file, the write mode and the
 * batch size.
 */
package com.callevex.plugin.collect.jdbc.writer;

import com.callevex.plugin.api.param.DataPluginParam;
import com.callevex.plugin.common.model.CsvFieldsDelimiter;

public class HiveLoadDataWriterPluginParam extends DataPluginParam {


    /**
     * Hive服务器配置
     */
    private String hiveServeResourceCode;

    /**
     * 表名
     */
    private String table;

    /**
     * 数据文件列分隔符
     */
    private CsvFieldsDelimiter fieldsDelimiter;

    /**
     * 是否进行覆盖
     */
    private boolean override;

    /**
     * 是否删除服务器上的数据文件
     */
    private boolean deleteDataFile;

    /**
     * 写入模式，按批次上传，还是数据读取完一次性上传
     */
    private LoadDataWriteType writeType;


    /**
     * 批次大小
     */
    private int batchSize;

    /**
     * Names the file resource whose config the upload to the Hive server uses; init resolves it.
     */
    public String getHiveServeResourceCode() {
        return hiveServeResourceCode;
    }

    /**
     * The table name is also used in the local file names, and LOAD DATA backtick-quotes each
     * dot-separated part.
     */
    public String getTable() {
        return table;
    }

    public CsvFieldsDelimiter getFieldsDelimiter() {
        return fieldsDelimiter;
    }

    /**
     * init calls setOverride(false) when the write type is WRITE_BATCH, so the value read later
     * can differ from the one configured.
     */
    public boolean isOverride() {
        return override;
    }

    /**
     * When true, the uploaded server copy is deleted after a successful load.
     */
    public boolean isDeleteDataFile() {
        return deleteDataFile;
    }

    public LoadDataWriteType getWriteType() {
        return writeType;
    }

    /**
     * Compared with >= against the line count, so 0 or less loads after every record.
     */
    public int getBatchSize() {
        return batchSize;
    }

    public void setHiveServeResourceCode(String hiveServeResourceCode) {
        this.hiveServeResourceCode = hiveServeResourceCode;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setFieldsDelimiter(CsvFieldsDelimiter fieldsDelimiter) {
        this.fieldsDelimiter = fieldsDelimiter;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public void setDeleteDataFile(boolean deleteDataFile) {
        this.deleteDataFile = deleteDataFile;
    }

    public void setWriteType(LoadDataWriteType writeType) {
        this.writeType = writeType;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
