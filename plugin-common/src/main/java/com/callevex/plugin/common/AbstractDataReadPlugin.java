/*
 * Base for data-read plugins that wraps a subclass's record stream. init splits the configured
 * output columns into renames and constant columns to append, then hands over to initRead. next
 * pulls each record from nextRecord, appends the extra columns and renames source columns to their
 * target names. init must run before next, since next reads the rename map that init builds.
 * Context variables in an appended column's value are substituted once at init, or re-evaluated
 * for every record when their value is a Supplier.
 */
package com.callevex.plugin.common;

import cn.hutool.core.collection.CollUtil;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginContextParam;
import com.callevex.plugin.api.data.IDataReadPlugin;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.model.DataReadPluginParam;
import com.callevex.plugin.common.model.OutputField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 数据读取类型插件
 * 提供了共用的列映射添加功能
 *
 */
public abstract class AbstractDataReadPlugin extends MessageBoxWrapper implements IDataReadPlugin {

    //数据列映射：源列名 --》目标列名

    private Map<String, String> columnNameMap;

    //需要添加的列：列名、列值以及实时变量

    private List<ThreeValueTuple> addItems;

    protected long totalDataNum;

    @Override
    public void init(PluginContext context, PluginParam param) throws Exception {
        // The cast expects the configured parameter to be a DataReadPluginParam; any other type
        // fails here with a ClassCastException.
        DataReadPluginParam pluginParam = (DataReadPluginParam) param;

        //源列名 --》目标列名
        columnNameMap = new HashMap<>();
        List<OutputField> columns = pluginParam.getColumns();

        //需要添加的列值
        List<OutputField> addColumns = new ArrayList<>();

        // Each column goes to one side only: flagged columns become appended values keyed by
        // source name, and the rest become source-to-target renames, where a repeated source name
        // keeps the last target.
        for (OutputField column : columns) {
            if (column.isAddColumn()) {
                addColumns.add(column);
            } else {
                columnNameMap.put(column.getSrcColumnName(), column.getDstColumnName());
            }
        }
        //这段逻辑是把添加要添加的列的整理好
        setAddItemSuppliers(context, addColumns);


        initRead(context, param);

    }

    /**
     * 子类进行数据读取的初始化工作
     *
     * @param context
     * @param param
     */
    public abstract void initRead(PluginContext context, PluginParam param) throws Exception;

    /**
     * 对添加的列进行整理
     *
     * @param context
     * @param addColumns
     */
    private void setAddItemSuppliers(PluginContext context, List<OutputField> addColumns) {
        // With no added columns, addItems stays null, which next guards against with its emptiness
        // check.
        if (CollUtil.isNotEmpty(addColumns)) {
            mb.writeLog("需要添加的列有:");
            addItems = new ArrayList<>();
            List<PluginContextParam> variables = context.variables();
            for (OutputField column : addColumns) {
                String defaultValue = column.getDefaultValue();
                ThreeValueTuple tuple = new ThreeValueTuple();
                //列名
                tuple.name = column.getSrcColumnName();
                mb.writeLog("列:{}, 值:{}", column.getSrcColumnName(), defaultValue);

                //需要实时变化的值
                Map<String, Supplier<String>> suppliers = new HashMap<>();
                //此时对值进行整理
                for (PluginContextParam param : variables) {
                    //如果包含上下文的变量
                    if (defaultValue.contains(param.getCode())) {
                        //此时，变量是可变的，记录下来在读取每条记录时动态替换
                        if (param.getValue() instanceof Supplier) {
                            // A Supplier value is stored under its regex so that next calls it
                            // again for every record and each record can get a fresh value; any
                            // other value is turned into text and replaced once, here.
                            suppliers.put(param.getRegExp(), (Supplier<String>) param.getValue());
                        } else {
                            //不是可变的，我就进行替换
                            defaultValue = defaultValue.replaceAll(param.getRegExp(), param.getValue().toString());
                        }
                    }
                }
                tuple.value = defaultValue;
                tuple.realTimeVariables = suppliers;
                addItems.add(tuple);
            }
        }
    }

    public abstract Record nextRecord() throws Exception;

    @Override
    public Record next() throws Exception {

        // A null record from the subclass is passed back unchanged, with no columns added or
        // renamed.
        Record record = nextRecord();
        //在这里添加写变量
        if (null != record && CollUtil.isNotEmpty(addItems)) {
            for (ThreeValueTuple tuple : addItems) {
                //先获得列值，根据其中的变量来动态生成值
                String value = tuple.value;
                //如果有需要替换的变量
                if (!tuple.realTimeVariables.isEmpty()) {
                    //对变量值进行替换
                    for (Map.Entry<String, Supplier<String>> supplierEntry : tuple.realTimeVariables.entrySet()) {
                        // The stored template is left untouched and only the local copy gets each
                        // supplier's current value, so the next record starts again from the
                        // template.
                        value = value.replaceAll(supplierEntry.getKey(), supplierEntry.getValue().get());
                    }
                }
                // Appended columns are always typed STRING and named by their configured source
                // name.
                record.add(new Item(tuple.name, ItemType.STRING, value));
            }
        }
        if (null != record) {
            // Renaming runs after the append, so it covers every column getColumns returns that
            // matches a source name; columns with no mapping keep their names.
            for (Item item : record.getColumns()) {
                if (columnNameMap.containsKey(item.getName())) {
                    item.setName(columnNameMap.get(item.getName()));
                }
            }
        }
        return record;
    }

    /**
     * 三元组，列名，列值，列变量值
     */
    private static class ThreeValueTuple {
        private String name;
        private String value;

        private Map<String, Supplier<String>> realTimeVariables;
    }

}
