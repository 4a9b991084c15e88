/*
 * Executes a flow's steps in order. First it creates every step's plugin and builds its params, so
 * a bad plugin id or param fails before any step runs. Then an IOperatePlugin runs alone, and an
 * IDataReadPlugin is grouped with the run of IDataWritePlugin steps directly after it; any other
 * step ends the run with an exception. In a group, each record from the reader goes as a separate
 * copy to each writer, or is printed as JSON when there are no writers. Each step's or group's
 * result becomes the context's last plugin result.
 */
package com.callevex.plugin.example;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.DataWriteResult;
import com.callevex.plugin.api.IOperatePlugin;
import com.callevex.plugin.api.IPlugin;
import com.callevex.plugin.api.data.IDataReadPlugin;
import com.callevex.plugin.api.data.IDataWritePlugin;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.common.util.ClassUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the steps of a flow file in order: an operate step on its own, a reader step feeding the
 * writer steps that follow it.
 */
public class FlowRunner {

    private final PluginHost host;

    private final PrintStream out;

    /** Each writer's counts of write results, by writer step, in step order. */
    private final List<Map<DataWriteResult, AtomicLong>> writeCounts = new ArrayList<>();

    public FlowRunner(PluginHost host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    public FlowContext run(JSONObject flow) throws Exception {
        FlowContext context = new FlowContext(host, flow);
        JSONArray steps = flow.getJSONArray("steps");
        List<IPlugin> plugins = new ArrayList<>();
        List<PluginParam> params = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            // The plugin and param lists stay index-aligned with the steps, and the grouping below
            // relies on that.
            plugins.add(host.create(steps.getJSONObject(i).getString("plugin")));
            params.add(param(plugins.get(i), steps.getJSONObject(i)));
        }
        for (int i = 0; i < plugins.size(); i++) {
            if (plugins.get(i) instanceof IOperatePlugin operate) {
                // The operate result is wrapped in an OK JsonResult so that the next step can read
                // it through getLastPluginResult.
                context.setLastPluginResult(JsonResult.OK().data(operate.operate(context, params.get(i))));
            } else if (plugins.get(i) instanceof IDataReadPlugin reader) {
                int readerIndex = i;
                // Moves i past each writer that directly follows the reader. For steps reader,
                // writer, writer, operate, i ends at 2, the writers are steps 1 and 2, and the
                // outer loop resumes at the operate step.
                while (i + 1 < plugins.size() && plugins.get(i + 1) instanceof IDataWritePlugin) {
                    i++;
                }
                List<IDataWritePlugin> writers = plugins.subList(readerIndex + 1, i + 1).stream()
                        .map(IDataWritePlugin.class::cast).toList();
                context.setLastPluginResult(JsonResult.OK().data(read(context, reader, params.get(readerIndex), writers,
                        params.subList(readerIndex + 1, i + 1))));
            } else {
                // A writer with no reader directly before it also ends up here. The step number in
                // the message counts from 1.
                throw new IllegalArgumentException("步骤" + (i + 1) + "不能单独执行: " + steps.getJSONObject(i).getString("plugin"));
            }
        }
        return context;
    }

    /**
     * Returns the live list, which grows each time a reader group finishes.
     */
    public List<Map<DataWriteResult, AtomicLong>> getWriteCounts() {
        return writeCounts;
    }

    private static PluginParam param(IPlugin plugin, JSONObject step) throws Exception {
        return ClassUtil.buildPluginParam(plugin.pluginParamClass(), step.getJSONObject("params"));
    }

    /**
     * Writers change the records they get in place, so each gets its own copy.
     */
    private static Record copy(Record record) {
        Record copy = new Record();
        for (Item item : record.getColumns()) {
            copy.add(new Item(item.getName(), item.getType(), item.getValue()));
        }
        return copy;
    }

    private long read(FlowContext context, IDataReadPlugin reader, PluginParam param,
                      List<IDataWritePlugin> writers, List<PluginParam> writerParams) throws Exception {
        // Every init runs before any begin, so a writer whose init fails stops the group before
        // the reader produces anything.
        reader.init(context, param);
        List<Map<DataWriteResult, AtomicLong>> counts = new ArrayList<>();
        for (int w = 0; w < writers.size(); w++) {
            writers.get(w).init(context, writerParams.get(w));
            Map<DataWriteResult, AtomicLong> count = new EnumMap<>(DataWriteResult.class);
            // Each writer reports its results into its own map, so the counts are kept separately
            // per writer, in step order.
            writers.get(w).setWriteResultCallBack((record, result) ->
                    count.computeIfAbsent(result, r -> new AtomicLong()).incrementAndGet());
            counts.add(count);
        }
        reader.begin();
        for (IDataWritePlugin writer : writers) {
            writer.begin();
        }
        long records = 0;
        while (reader.hasNext()) {
            Record record = reader.next();
            // A null record is skipped and is not counted.
            if (record == null) {
                continue;
            }
            records++;
            // With no writers, each record is printed as one JSON object per line, with its
            // columns in record order.
            if (writers.isEmpty()) {
                Map<String, Object> line = new LinkedHashMap<>();
                for (Item item : record.getColumns()) {
                    line.put(item.getName(), item.getValue());
                }
                out.println(JSON.toJSONString(line));
            }
            for (IDataWritePlugin writer : writers) {
                writer.write(copy(record));
            }
        }
        for (int w = 0; w < writers.size(); w++) {
            // For each writer, onWriteEnd comes before end, and all writers finish before the
            // reader's end.
            writers.get(w).onWriteEnd();
            writers.get(w).end();
            out.println("writer " + (w + 1) + ": " + counts.get(w));
        }
        reader.end();
        // Counts are added only after the whole group succeeds. An exception earlier leaves
        // writeCounts unchanged and skips every end call.
        writeCounts.addAll(counts);
        // The number of non-null records read becomes the group's last plugin result.
        return records;
    }
}
