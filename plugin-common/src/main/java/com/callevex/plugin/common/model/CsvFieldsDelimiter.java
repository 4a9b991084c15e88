/*
 * Names the CSV delimiter styles: comma, tab, or comma under RFC 4180 rules, each with a
 * description.
 */
package com.callevex.plugin.common.model;

public enum CsvFieldsDelimiter {

    DEFAULT("使用英文逗号[,]分割"),
    TDF("使用制表符[\t]分割"),
    RFC4180("使用英文逗号[,]分割，满足 RFC 4180要求");

    private final String desp;

    CsvFieldsDelimiter(String desp) {
        this.desp = desp;
    }

    public String getDesp() {
        return desp;
    }
}
