/*
 * Holds the parameters of one Redis sync run: the source and destination resource codes and the
 * map of source keys to destination keys that RedisSyncPlugin reads.
 */
package com.callevex.plugin.redis.sync;

import com.callevex.plugin.api.param.PluginParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RedisSyncPluginParam extends PluginParam {

    private String srcResourceCode;
    private String destResourceCode;
    /**
     * Keys are source Redis keys and values are destination keys; operate treats null or empty as
     * nothing to copy.
     */
    private Map<String, String> importKeys;

    @Override
    public List<String> resourceCodes() {
        // Returns both codes in source, destination order, so the same code appears twice when
        // both sides are one Redis; Arrays.asList gives a fixed-size list.
        return Arrays.asList(srcResourceCode, destResourceCode);
    }


    public String getSrcResourceCode() {
        return srcResourceCode;
    }

    public String getDestResourceCode() {
        return destResourceCode;
    }

    public Map<String, String> getImportKeys() {
        return importKeys;
    }

    public void setSrcResourceCode(String srcResourceCode) {
        this.srcResourceCode = srcResourceCode;
    }

    public void setDestResourceCode(String destResourceCode) {
        this.destResourceCode = destResourceCode;
    }

    public void setImportKeys(Map<String, String> importKeys) {
        this.importKeys = importKeys;
    }
}
