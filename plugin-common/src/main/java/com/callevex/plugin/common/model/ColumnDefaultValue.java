/*
 * Lists the placeholders that column default values can use, each with its literal text, a regex
 * matching that text, and a description. The regex escapes "$" and "{", so the pattern \$\{\$now}
 * matches the literal "${$now}".
 */
package com.callevex.plugin.common.model;

public enum ColumnDefaultValue {

    FLOW_CODE(true, "${$flowCode}", "\\$\\{\\$flowCode}", "流程编码"),
    TASK_CODE(true, "${$taskCode}", "\\$\\{\\$taskCode}", "任务编码"),
    NOW(false, "${$now}", "\\$\\{\\$now}", "当前时间，yyyy-MM-dd HH:mm:ss格式"),
    TIMESTAMP(false, "${$timestamp}", "\\$\\{\\$timestamp}", "当前时间戳");

    /**
     * True for the flow and task codes, false for the two time-based entries.
     */
    private final boolean fixedValue;
    private final String exp;
    private final String reg;
    private final String description;

    ColumnDefaultValue(boolean fixedValue, String exp, String reg, String description) {
        this.fixedValue = fixedValue;
        this.exp = exp;
        this.reg = reg;
        this.description = description;
    }

    public boolean isFixedValue() {
        return fixedValue;
    }

    public String getExp() {
        return exp;
    }

    public String getReg() {
        return reg;
    }

    public String getDescription() {
        return description;
    }

}
