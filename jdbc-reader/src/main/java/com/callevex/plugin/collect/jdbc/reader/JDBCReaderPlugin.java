/*
 * Registers the JDBC reader with pf4j and exposes one extension that maps the host's read
 * lifecycle onto a JDBCDataReader. initRead picks the reader class from the configured update type
 * and stores it in the reader field. begin, hasNext, nextRecord, estimateDataNum and end then
 * delegate to that same instance, so initRead must run before any of them. begin calls the
 * reader's init, which runs the query, and end calls its close.
 */
package com.callevex.plugin.collect.jdbc.reader;

import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.collect.jdbc.reader.impl.JDBCDataFullReader;
import com.callevex.plugin.collect.jdbc.reader.impl.JDBCDataIdentityColumnIncrementReader;
import com.callevex.plugin.collect.jdbc.reader.impl.JDBCDataIncreaseColumnIncrementReader;
import com.callevex.plugin.collect.jdbc.reader.impl.JDBCDataTimeColumnIncrementReader;
import com.callevex.plugin.common.AbstractDataReadPlugin;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class JDBCReaderPlugin extends Plugin {
    public JDBCReaderPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Extension
    public static class JDBCIDataReadPlugin extends AbstractDataReadPlugin implements ExtensionPoint {

        private JDBCDataReader reader;

        /**
         * 数据读取
         * @throws Exception
         */
        @Override
        public void initRead(PluginContext context, PluginParam param) throws Exception {
            // The cast relies on the host building the param class returned by pluginParamClass. A
            // null update type throws in the switch before any reader exists, and the default
            // branch uses the full reader for any constant without its own case.
            JDBCReaderPluginParam pluginParam = (JDBCReaderPluginParam) param;
            switch (pluginParam.getUpdateType()) {
                case FULL_UPDATE:{
                    reader = new JDBCDataFullReader(context, param, mb);
                    break;
                }
                case TIME_COLUMN_INCREMENT_UPDATE:{
                    reader = new JDBCDataTimeColumnIncrementReader(context, param, mb);
                    break;
                }
                case IDENTITY_COLUMN_INCREMENT_UPDATE:{
                    reader = new JDBCDataIdentityColumnIncrementReader(context, param, mb);
                    break;
                }
                case INCREASE_COLUMN_INCREMENT_UPDATE:{
                    reader = new JDBCDataIncreaseColumnIncrementReader(context, param, mb);
                    break;
                }
                default:{
                    reader = new JDBCDataFullReader(context, param, mb);
                    break;
                }
            }
        }

        @Override
        public void begin() throws Exception {
            reader.init();
        }

        @Override
        public void end() throws Exception {
            reader.close();
        }

        @Override
        public boolean hasNext() throws Exception {
            return reader.hasNext();
        }

        @Override
        public long estimateDataNum() {
            return reader.estimateDataNum();
        }

        @Override
        public DataNumEstimateType estimateType() {
            return DataNumEstimateType.STATIC_NUM;
        }

        @Override
        public Record nextRecord() throws Exception {
            return reader.nextRecord();
        }

        @Override
        public PluginType type() {
            return PluginType.READER;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            return  JDBCReaderPluginParam.class;
        }

        @Override
        public String configComponent() {
            return "JDBCReaderConfigForm";
        }
    }
}
