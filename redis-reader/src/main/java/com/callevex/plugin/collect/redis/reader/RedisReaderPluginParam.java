/*
 * Holds the reader's settings: the Redis key to read and an optional JsonPath applied to each
 * entry before it is parsed.
 */
package com.callevex.plugin.collect.redis.reader;

import com.callevex.plugin.api.param.DataPluginParam;

public class RedisReaderPluginParam extends DataPluginParam {

	// redis key
	private String key;
	private String jsonPath;

	public String getKey() {
		return key;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setJsonPath(String jsonPath) {
		this.jsonPath = jsonPath;
	}

}
