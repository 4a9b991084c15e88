/*
 * Holds the settings for one sync run: the codes of the source and destination resources, a map
 * from source to destination table names, and the timestamp column, operator and operands that
 * QueryCondition turns into a row filter. Each field has a plain getter and setter.
 */
package com.callevex.plugin.collect.tdengine.sync;

import com.callevex.plugin.api.param.PluginParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TDEngineSyncPluginParam extends PluginParam {
    private String srcResourceCode;

    private String destResourceCode;

    /**
     * The key is the source table and the value the destination table, and a null or empty map
     * means no table is synced.
     */
    private Map<String, String> importTables;

    private String timestampColumn;

    /**
     * With BETWEEN both operands are required, and the other operators use only leftOperand.
     */
    private TimestampOperator operator;

    private String leftOperand;

    private String rightOperand;

    /**
     * Lists the codes in source-then-destination order, and a null code stays in the list because
     * Arrays.asList allows null elements.
     */
    @Override
    public List<String> resourceCodes() {
        return Arrays.asList(srcResourceCode, destResourceCode);
    }

    public String getSrcResourceCode() {
        return srcResourceCode;
    }

    public String getDestResourceCode() {
        return destResourceCode;
    }

    public Map<String, String> getImportTables() {
        return importTables;
    }

    public String getTimestampColumn() {
        return timestampColumn;
    }

    public TimestampOperator getOperator() {
        return operator;
    }

    public String getLeftOperand() {
        return leftOperand;
    }

    public String getRightOperand() {
        return rightOperand;
    }


    public void setSrcResourceCode(String srcResourceCode) {
        this.srcResourceCode = srcResourceCode;
    }

    public void setDestResourceCode(String destResourceCode) {
        this.destResourceCode = destResourceCode;
    }

    public void setImportTables(Map<String, String> importTables) {
        this.importTables = importTables;
    }

    public void setTimestampColumn(String timestampColumn) {
        this.timestampColumn = timestampColumn;
    }

    public void setOperator(TimestampOperator operator) {
        this.operator = operator;
    }

    public void setLeftOperand(String leftOperand) {
        this.leftOperand = leftOperand;
    }

    public void setRightOperand(String rightOperand) {
        this.rightOperand = rightOperand;
    }
}
