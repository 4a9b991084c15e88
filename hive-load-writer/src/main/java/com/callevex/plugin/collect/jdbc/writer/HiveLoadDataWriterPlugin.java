/*
 * Extends pf4j with a writer that puts records into local CSV files and loads each file into Hive
 * through UploadAndLoadService. The framework calls init, then begin, then write once per record,
 * and finally end. init resolves the resources, creates a unique temp directory, turns override
 * off in batch mode and picks the CSV format. begin opens the first file. In one-time mode every
 * record goes to one file that end loads; in batch mode write loads the file and opens a new one
 * whenever the count reaches batchSize. end loads the last file and deletes the temp directory.
 */
package com.callevex.plugin.collect.jdbc.writer;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;

import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.AbstractDataWritePlugin;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.file.FileResourceConfig;
import com.callevex.plugin.common.model.CsvFieldsDelimiter;
import com.callevex.plugin.common.model.FileResourcePluginParam;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class HiveLoadDataWriterPlugin extends Plugin {
    /**
     * Constructor to be used by plugin manager for plugin instantiation.
     * Your plugins have to provide constructor with this exact signature to
     * be successfully loaded by manager.
     */
    public HiveLoadDataWriterPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class HiveLoadDataIDataWriterPlugin extends AbstractDataWritePlugin implements ExtensionPoint {

        /**
         * A relative path, so the temp directories are created under the process working
         * directory.
         */
        private static final String BASE_DIR = "hive_tmp/";

        /**
         * 作业参数
         */
        private HiveLoadDataWriterPluginParam pluginParam;
        /**
         * 本次采集任务数据文件存储的文件夹
         */
        private String dataTmpDir;
        /**
         * 第N个数据文件，用于累计
         */
        private int fileIndex = 0;
        /**
         * 当前的临时数据文件
         */
        private String currentDataFile;
        /**
         * 当前操作数据文件内数据统计
         */
        private int dataCount = 0;

        /**
         * 当前批次已写入文件、等待load结果的数据
         */
        private List<Record> batchRecords = new ArrayList<>();

        /**
         * Writes to currentDataFile; uploadAndLoad closes it and createNewPrinter replaces it.
         */
        private CSVPrinter printer;
        private CSVFormat format;

        private AbstractDBResourcePlugin dbiResourcePlugin;
        private FileResourceConfig hiveServerConfig;

        @Override
        public void init(PluginContext context, PluginParam param) throws Exception {
            this.pluginParam = (HiveLoadDataWriterPluginParam) param;
            this.dbiResourcePlugin = context.resourcePlugin(pluginParam.getResourceCode());
            // 组装hive服务器连接配置
            FileResourcePluginParam hiveServerResourcePluginParam = context.resourcePluginParam(FileResourcePluginParam.class, pluginParam.getHiveServeResourceCode());
            this.hiveServerConfig = hiveServerResourcePluginParam.getFileResourceConfig();
            // 初始化本次数据文件存储目录地址
            this.dataTmpDir = BASE_DIR + IdUtil.simpleUUID();
            File dir = new File(this.dataTmpDir);
            // mkdirs also returns false when the directory already exists, and the random UUID
            // keeps each run's directory new.
            boolean created = dir.mkdirs();
            if (!created) {
                throw new UnsupportedOperationException(BASE_DIR + "下临时文件目录创建失败，请检查权限!");
            }

            // OVERWRITE would replace the table's contents on every batch load and drop the
            // earlier batches, so only one-time mode keeps override.
            if (pluginParam.isOverride() && pluginParam.getWriteType() == LoadDataWriteType.WRITE_BATCH) {
                mb.writeWarnLog("配置按批次写入时，不能使用override模式，系统将override置为false");
                pluginParam.setOverride(false);
            }

            // TDF selects tab-separated and RFC4180 selects that format; any other value,
            // including null, stays DEFAULT.
            this.format = CSVFormat.DEFAULT;
            if (pluginParam.getFieldsDelimiter() == CsvFieldsDelimiter.TDF) {
                this.format = CSVFormat.TDF;
            }
            if (pluginParam.getFieldsDelimiter() == CsvFieldsDelimiter.RFC4180) {
                this.format = CSVFormat.RFC4180;
            }
        }

        @Override
        public void begin() throws Exception {
            createNewPrinter();
        }


        /**
         * 写入一条数据
         *
         * @param data 数据信息
         */
        @Override
        public void write(Record data) {
            // 这一条null说明没读到，省略就好了
            try {
                // A null record is reported as OMIT and never reaches the file or the counters.
                if (null == data) {
                    callBack.writeResult(null, DataWriteResult.OMIT);
                    return;
                }
                // Only the item values are written, in column order; column names never go into
                // the file.
                printer.printRecord(data.getColumns().stream().map(Item::getValue).collect(Collectors.toList()));


                // Counts lines in the current file in both modes, but only batch mode checks or
                // resets it.
                dataCount++;


                // A batchSize of 1000 triggers a load after the 1000th record. A batchSize of 0 or
                // less loads after every record. A batch's records get their result from its load.
                if (LoadDataWriteType.WRITE_BATCH == pluginParam.getWriteType()) {
                    batchRecords.add(data);
                    if (dataCount >= pluginParam.getBatchSize()) {
                        // The list is swapped before the load so that the next batch fills a fresh
                        // list, and every record of this batch gets the same result.
                        List<Record> loaded = batchRecords;
                        batchRecords = new ArrayList<>();
                        DataWriteResult result = DataWriteResult.INSERT;
                        // 如果当前是按批次写入的 且 已经到了批次了，那么此时就需要向hive执行导入并且新建一个printer了
                        try {
                            uploadAndLoad();
                        } catch (Exception e) {
                            // A failed load does not stop the writer; uploadAndLoad has already
                            // logged the cause, and this batch's records are reported as ERROR.
                            result = DataWriteResult.ERROR;
                        }
                        for (Record record : loaded) {
                            callBack.writeResult(record, result);
                        }
                        // uploadAndLoad has closed the old printer, loaded or not, so a new file
                        // must exist before the next write. The count is reset only after that.
                        createNewPrinter();
                        dataCount = 0;
                    }
                    // Batch records get no result here; they get one only after their batch is
                    // loaded, or in end.
                    return;
                }

                // In one-time mode a record is reported as INSERT as soon as it is printed, before
                // any load has happened.
                callBack.writeResult(data, DataWriteResult.INSERT);
            } catch (Exception e) {
                // A failure while printing marks only this record as ERROR.
                callBack.writeResult(data, DataWriteResult.ERROR);
            }
        }

        @Override
        public void end() throws Exception {
            // This loads the current file even when it is empty, as it is right after a full batch
            // was loaded in write.
            uploadAndLoad();
            // In batch mode this reports the records of the last partial batch; in one-time mode
            // the list stays empty.
            for (Record record : batchRecords) {
                callBack.writeResult(record, DataWriteResult.INSERT);
            }
            File dir = new File(this.dataTmpDir);
            if (dir.exists()) {
                FileUtil.del(dir);
            }
        }

        private void uploadAndLoad() {
            // getDataFileName has already advanced fileIndex, so the first load logs 1: the file
            // t.0.csv leaves fileIndex at 1.
            int time = fileIndex;
            mb.writeLog("第{}次执行数据文件上传到hive服务器并且执行load操作", time);
            try {
                // 1.关闭当前printer
                printer.flush();
                // The file must be closed before upload so that every buffered row is on disk.
                printer.close();
                // 2.上传本地文件到hive服务器，且执行load，最后删除服务器上的文件
                UploadAndLoadService service = new UploadAndLoadService(dbiResourcePlugin, new File(this.currentDataFile), pluginParam, hiveServerConfig);
                service.doService();
                // 3.删除本次上传过的文件
                service.doClean();
            } catch (Exception e) {
                mb.writeWarnLog("第{}次操作执行失败，原因是：{}", time, e.getMessage());
                throw new RuntimeException(e);
            }

        }

        private void createNewPrinter() throws Exception {
            // 1.新建一个数据文件
            this.currentDataFile = getDataFileName();
            File file = new File(this.currentDataFile);
            // createNewFile returns false if the file exists; the growing index keeps names unique
            // inside the run's directory.
            boolean created = file.createNewFile();
            if (!created) {
                throw new UnsupportedOperationException("临时数据文件创建失败，请检查权限/磁盘等");
            }
            // 2.新建一个printer
            printer = new CSVPrinter(new FileWriter(currentDataFile), format);
        }

        /**
         * 数据文件名称
         */
        private String getDataFileName() {
            // With table "t" and fileIndex 0 this gives hive_tmp/<uuid>/t.0.csv and leaves
            // fileIndex at 1.
            return this.dataTmpDir + "/" + this.pluginParam.getTable() + "." + (fileIndex++) + ".csv";
        }

        /**
         * 数据写入插件
         */
        @Override
        public PluginType type() {
            return PluginType.WRITER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return HiveLoadDataWriterPluginParam.class;
        }


        /**
         * 采集插件配置的组件名称
         */
        @Override
        public String configComponent() {
            return "HiveLoadDataWriterConfigForm";
        }
    }



}
