/*
 * Registers a sync operation that copies rows between two database resources for each configured
 * source-to-destination table pair, optionally limited by a timestamp filter. operate builds the
 * filter text once and then runs one task per pair on a pool of at most ten threads. Each task
 * opens its own two connections, builds a TDEngineTableSynchronizer, syncs, and then closes it.
 * The tasks share atomic counters for successes, failures, rows and serialized bytes. A latch
 * sized to the number of pairs makes operate wait for all tasks before it logs the summary and the
 * progress event.
 */
package com.callevex.plugin.collect.tdengine.sync;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;

import com.callevex.plugin.api.IOperatePlugin;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.common.resource.db.AbstractDBResourcePlugin;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * tdEngine数据备份插件
 * 功能：从一个库的表备份数据到另一个库的表中
 */
public class TDEngineSyncPlugin extends Plugin {
    public TDEngineSyncPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @SuppressWarnings("unused")
    @Extension
    public static class TDEngineSyncIOperatePlugin extends MessageBoxWrapper implements IOperatePlugin, ExtensionPoint {

        @SuppressWarnings("all")
        @Override
        public Object operate(PluginContext context, PluginParam param) {

            // The cast needs param to be of the class returned by pluginParamClass, and any other
            // type throws ClassCastException.
            TDEngineSyncPluginParam pluginParam = (TDEngineSyncPluginParam) param;
            AbstractDBResourcePlugin srcDBResource = context.resourcePlugin(pluginParam.getSrcResourceCode());
            AbstractDBResourcePlugin destDBResource = context.resourcePlugin(pluginParam.getDestResourceCode());

            // Each key is a source table name and its value is the destination table name, so
            // every source table is copied to exactly one destination.
            Map<String, String> syncTables = pluginParam.getImportTables();
            QueryCondition queryCondition = new QueryCondition(
                    pluginParam.getTimestampColumn(),
                    pluginParam.getOperator(),
                    pluginParam.getLeftOperand(),
                    pluginParam.getRightOperand());

            // Computed once and shared read-only by all tasks, and null when the filter is
            // incomplete, in which case whole tables are copied.
            String condition = queryCondition.generateQuerySQL();

            AtomicInteger successCount = new AtomicInteger(0);
            AtomicInteger failCount = new AtomicInteger(0);

            // With a null or empty map no task runs, and operate goes straight to the summary with
            // all counts at zero.
            boolean notEmpty = CollUtil.isNotEmpty(syncTables);
            long start = System.currentTimeMillis();
            AtomicLong totalCount = new AtomicLong(0L);
            AtomicLong totalSize = new AtomicLong(0L);

            if (notEmpty) {
                // Each task counts down exactly once in its finally block, so await returns even
                // when tasks fail.
                CountDownLatch latch = new CountDownLatch(syncTables.size());

                // With 3 pairs the pool has 3 threads, and with 25 pairs it has 10 and the other
                // tasks wait in the queue. Every thread gets the same name.
                ExecutorService es = Executors.newFixedThreadPool(
                        Math.min(syncTables.size(), 10),
                        r -> new Thread(r, "TDEngineSyncThread")
                );
                for (Map.Entry<String, String> entry : syncTables.entrySet()) {

                    String srcTable = entry.getKey();
                    String destTable = entry.getValue();
                    CompletableFuture.runAsync(() -> {
                        TDEngineTableSynchronizer synchronizer = null;
                        Connection srcConn = null;
                        Connection destConn = null;
                        try {
                            srcConn = srcDBResource.openConnection();
                            destConn = destDBResource.openConnection();
                            synchronizer = new TDEngineTableSynchronizer(
                                    srcConn,
                                    destConn,
                                    srcDBResource.getDb(),
                                    srcTable,
                                    destDBResource.getDb(),
                                    destTable, condition
                            );
                            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getSrcResourceCode());
                            mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getDestResourceCode());

                            // sync returns the number of rows copied. getTotalSize is read after
                            // sync, so it holds the serialized bytes for this table.
                            long dataSize = synchronizer.sync();

                            totalCount.addAndGet(dataSize);
                            totalSize.addAndGet(synchronizer.getTotalSize());

                            // On success the connections are closed here, and on failure the catch
                            // block closes them.
                            synchronizer.close();

                            successCount.incrementAndGet();

                            mb.writeLog(srcTable + " --> " + destTable + " 同步完成，共同步" + dataSize + "条数据。");
                        } catch (Exception e) {
                            // 同步失败时也释放已打开的连接, 包括同步器建成之前打开的
                            if (null != synchronizer) {
                                synchronizer.close();
                            } else {
                                IoUtil.close(srcConn);
                                IoUtil.close(destConn);
                            }
                            failCount.incrementAndGet();
                            mb.writeErrorLog(srcTable + " --> " + destTable + " 同步失败，原因是：" + e.getMessage());
                            mb.writeExceptionLog(e);
                        } finally {
                            latch.countDown();

                            // Sent in finally, so it follows every task, including one that failed
                            // before the connect messages were sent.
                            mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getSrcResourceCode());
                            mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(), pluginParam.getDestResourceCode());
                        }
                    }, es);

                }

                try {
                    // Blocks until every task has counted down. If await is interrupted, the error
                    // is logged and the summary is written while tasks may still be running.
                    latch.await();
                } catch (Exception e) {
                    mb.writeExceptionLog(e);
                } finally {
                    // shutdown stops new submissions but lets tasks already queued finish.
                    es.shutdown();
                }
            }

            long end = System.currentTimeMillis();
            mb.writeLogEvent("同步完成，同步成功" + successCount.get() + "张表，同步失败" + failCount.get() + "张表。");

            // Reports the elapsed milliseconds, the total rows copied and the total serialized
            // bytes across all tables.
            mb.writeProgressEvent(end - start, totalCount.get(), totalSize.get());

            return null;
        }

        @Override
        public PluginType type() {
            return PluginType.SYNC;
        }

        @Override
        public Class<? extends PluginParam> pluginParamClass() {
            // Tells the framework which class the parameters are bound to, which is the class the
            // cast in operate depends on.
            return TDEngineSyncPluginParam.class;
        }


        @Override
        public String configComponent() {
            return "TDEngineSyncConfigForm";
        }
    }
}
