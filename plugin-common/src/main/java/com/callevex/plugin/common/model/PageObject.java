package com.callevex.plugin.common.model;

import cn.hutool.db.PageResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of query rows with its paging figures and the time the query took, in milliseconds.
 */
public class PageObject<T> {

    private int page;

    private int pageSize;

    private int total;

    private int totalPage;

    private long timeCost;

    private List<T> rows;

    public static <T> PageObject<T> of(PageResult<T> pageResult) {
        PageObject<T> result = new PageObject<>();
        result.page = pageResult.getPage();
        result.pageSize = pageResult.getPageSize();
        result.total = pageResult.getTotal();
        result.totalPage = pageResult.getTotalPage();
        result.rows = new ArrayList<>(pageResult);
        return result;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public List<T> getRows() {
        return rows;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }
}
