/*
 * Reads every entry of one Redis key through a connector, fetching up to 500 entries per range
 * call and turning each entry into one or more records. init connects, checks that the key's type
 * is supported and stores the key's length, and begin loads the first batch. When the queue of
 * pending records is empty, next parses one entry into that queue, loading a new batch once the
 * current one is used up, and then returns the queue's head. hasNext compares the consumed entries
 * with the length and checks the queue, and end closes the connector.
 */
package com.callevex.plugin.collect.redis.reader;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jayway.jsonpath.JsonPath;
import com.callevex.plugin.api.DataNumEstimateType;
import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginType;
import com.callevex.plugin.api.data.IDataReadPlugin;
import com.callevex.plugin.api.message.MessageBoxWrapper;
import com.callevex.plugin.api.param.PluginParam;
import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;
import com.callevex.plugin.redis.common.RedisConnector;
import com.callevex.plugin.redis.common.RedisConnectorFactory;
import com.callevex.plugin.redis.common.RedisKeyType;
import com.callevex.plugin.redis.common.RedisResourcePluginParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class RedisReaderPlugin extends Plugin {

	public RedisReaderPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	@Extension
	public static class RedisIDataReadPlugin extends MessageBoxWrapper implements IDataReadPlugin, ExtensionPoint {

		/**
		 * Largest number of entries fetched per batch; a key of length 1200 is read as entries
		 * 0–499, 500–999 and 1000–1199.
		 */
		private static final long STEP = 500;

		private RedisConnector connector;
		private String key;

		// 总长度
		private long length;
		// 开始坐标位置（含）
		private AtomicLong start;
		// 结束坐标位置（不含）
		private AtomicLong stop;
		// 当前批次的长度与处理位置
		private AtomicInteger currentLength;
		private AtomicInteger currentPosition;
		/**
		 * Entries from the latest range call; currentPosition indexes the next one to parse.
		 */
		private List<String> currentBatch;

		private RedisKeyType keyType;
		private RedisReaderPluginParam pluginParam;
		/**
		 * Records parsed from one entry and not yet returned; next drains this list before reading
		 * another entry.
		 */
		private List<Record> oneRowRecords;
		private PluginContext context;

		@Override
		public void init(PluginContext context, PluginParam param) throws Exception {
			pluginParam = (RedisReaderPluginParam) param;
			this.context = context;
			RedisResourcePluginParam resourcePluginParam = context.resourcePluginParam(RedisResourcePluginParam.class,
					pluginParam.getResourceCode());
			key = pluginParam.getKey();
			long connectBegin = System.currentTimeMillis();
			connector = RedisConnectorFactory.get(resourcePluginParam);
			long connectEnd = System.currentTimeMillis();
			mb.sendResourceConnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),
					pluginParam.getResourceCode());
			mb.writeLog("连接redis耗时: {}ms", connectEnd - connectBegin);
			keyType = RedisKeyType.of(connector.type(key), key);
			if (!connector.supportType(keyType)) {
				throw new UnsupportedOperationException("不支持的KEY的类型:" + keyType.getText());
			}
			start = new AtomicLong(0);
			stop = new AtomicLong(0);
			// With length zero, begin loads no batch and hasNext stays false.
			length = connector.length(keyType, key);
			currentPosition = new AtomicInteger(0);
			currentLength = new AtomicInteger(0);
			oneRowRecords = new ArrayList<>();
		}

		@Override
		public void begin() throws Exception {
			if (length > 0) {
				startNewBatch();
			}
		}

		@Override
		public boolean hasNext() throws Exception {
			// stop counts consumed entries, not records, so an array entry still advances it by
			// only one; its records still pending come after the last entry.
			return !connector.isConnectionBroken() && length > 0 && (stop.get() < length || !oneRowRecords.isEmpty());
		}

		/**
		 * Optionally narrows the entry with JsonPath and re-serialises the result, then branches
		 * on its first character. An array adds one record per element, an object adds one record,
		 * and anything else adds a single data item. Any failure logs the entry and falls back to
		 * it as a raw data item, so every entry except an empty array yields at least one record.
		 * For example, [{"a":1},{"a":2}] adds two records.
		 */
		private void parseStrRecord(String strRecord) {
			try {
				String jsonStr = strRecord;
				if (StrUtil.isNotBlank(pluginParam.getJsonPath())) {
					Object obj = JsonPath.read(strRecord, pluginParam.getJsonPath());
					jsonStr = JSON.toJSONString(obj);
				}
				if (jsonStr.startsWith("[")) {
					JSONArray arr = JSONArray.parseArray(jsonStr);
					for (int i = 0; i < arr.size(); i++) {
						oneRowRecords.add(buildRecord(arr.getJSONObject(i)));
					}
				} else if (jsonStr.startsWith("{")) {
					JSONObject recordObj = JSONObject.parseObject(jsonStr);
					oneRowRecords.add(buildRecord(recordObj));
				} else {
					// 非json形式，直接返回
					Record record = new Record();
					record.add(new Item("data", ItemType.STRING, jsonStr));
					oneRowRecords.add(record);
				}
			} catch (Exception e) {
				mb.writeErrorLog(strRecord);
				mb.writeExceptionLog(e);
				// 所有的原始数据都可以转成一条数据，不抛出异常
				Record record = new Record();
				record.add(new Item("data", ItemType.STRING, strRecord));
				oneRowRecords.add(record);
			}
		}

		private Record buildRecord(JSONObject jsonObj) {
			Record record = new Record();
			for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
				// Every value is stored as text and a null as a NULL item. Nested objects and arrays
				// keep their JSON string.
				record.add(null == entry.getValue() ? new Item(entry.getKey(), ItemType.NULL, null)
						: new Item(entry.getKey(), ItemType.STRING, entry.getValue().toString()));
			}
			return record;
		}

		@Override
		public Record next() throws Exception {
			if (oneRowRecords.size() == 0) {
				synchronized (this) {
					// Reloads only when the batch is used up; holding the lock keeps the check and
					// the batch swap together.
					if (currentPosition.get() == currentLength.get()) {
						startNewBatch();
					}
				}
				String strRecord = currentBatch.get(currentPosition.get());
				parseStrRecord(strRecord);
				// Both counters move only after parsing, so stop counts consumed entries, which
				// hasNext compares with length.
				currentPosition.incrementAndGet();
				stop.incrementAndGet();
			}
			// An empty JSON array gives no record, and null stands for it.
			return oneRowRecords.isEmpty() ? null : oneRowRecords.remove(0);
		}

		@Override
		public long estimateDataNum() {
			// Counts entries, not records: an array entry can yield several records or none.
			return length;
		}

		@Override
		public DataNumEstimateType estimateType() {
			return DataNumEstimateType.STATIC_NUM;
		}

		private void startNewBatch() {
			// For example, start 1000 and length 1200 give stop 1200, so entries 1000 to 1199 are
			// fetched and start becomes 1200.
			long stop = Long.min(start.get() + STEP, length);
			// range takes an inclusive end, like LRANGE, so the batch ends just before stop.
			currentBatch = connector.range(keyType, key, start.get(), stop - 1);
			start.set(stop);
			currentPosition.set(0);
			// Uses the returned size, which can be smaller than the size requested.
			currentLength.set(currentBatch.size());
		}

		@Override
		public void end() throws Exception {
			if (null != connector) {
				connector.close();
				// Clearing the field makes a repeated end close nothing and send no second
				// disconnect.
				connector = null;
				mb.sendResourceDisconnectInfo(context.flowCode(), context.taskCode(), context.jobCode(),
						pluginParam.getResourceCode());
			}
		}

		@Override
		public PluginType type() {
			return PluginType.READER;
		}

		@Override
		public Class<? extends PluginParam> pluginParamClass() {
			return RedisReaderPluginParam.class;
		}

		@Override
		public String configComponent() {
			return "RedisReaderConfigForm";
		}

	}

}
