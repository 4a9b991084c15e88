/*
 * Collects paging figures, a timing and result rows through chained setters, then packs them into
 * a successful `JsonResult`. Instances come only from `builder()`. Unset values keep their
 * defaults: page 1, page size 20, zero totals and an empty row list.
 */
package com.callevex.plugin.common.util;

import com.alibaba.fastjson2.JSONObject;
import com.callevex.common.model.JsonResult;

import java.util.Collections;
import java.util.List;

public class PreviewBuilder {

    private int page = 1;

    private int pageSize = 20;

    /**
     * Filled by `start()`; `end()` fills `end`. If neither runs, `timeCost` is 0, and if only
     * `start()` runs it comes out negative.
     */
    private long start;

    private long end;

    private long total;

    private int totalPage;

    private List<?> rows = Collections.EMPTY_LIST;


    public static PreviewBuilder builder() {
        return new PreviewBuilder();
    }

    public PreviewBuilder page(int page) {
        this.page = page;
        return this;
    }

    public PreviewBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public PreviewBuilder start() {
        this.start = System.currentTimeMillis();
        return this;
    }

    public PreviewBuilder end() {
        this.end = System.currentTimeMillis();
        return this;
    }

    public PreviewBuilder total(long total) {
        this.total = total;
        return this;
    }

    public PreviewBuilder totalPage(int totalPage) {
        this.totalPage = totalPage;
        return this;
    }

    public PreviewBuilder rows(List<?> rows) {
        this.rows = rows;
        return this;
    }


    public JsonResult<?> toJsonResult() {
        JSONObject data = new JSONObject();
        data.put("page", this.page);
        data.put("pageSize", this.pageSize);
        // "size" is the number of rows in this page, not the overall total; null rows count as 0.
        data.put("size", null == this.rows ? 0 : this.rows.size());
        // Elapsed milliseconds between the `start()` and `end()` calls.
        data.put("timeCost", this.end - this.start);
        data.put("total", this.total);
        data.put("totalPage", this.totalPage);
        data.put("rows", this.rows);
        JsonResult<JSONObject> result = new JsonResult<>();
        result.setSuccess(true);
        result.setMsg("操作成功");
        result.setData(data);
        return result;
    }


    private PreviewBuilder() {
    }

}
