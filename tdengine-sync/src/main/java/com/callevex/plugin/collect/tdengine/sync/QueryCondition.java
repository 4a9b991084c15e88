/*
 * Turns a timestamp filter (a column, a comparison operator and one or two operand strings) into
 * the text of a single SQL comparison, or null when the filter is incomplete. The column is
 * wrapped in back-quotes and the operands in single quotes. The synchronizer adds a non-null
 * result to its query as raw filter text, so a null result means every row is copied.
 */
package com.callevex.plugin.collect.tdengine.sync;

import cn.hutool.core.util.StrUtil;

public class QueryCondition {

    private final String timestampColumn;
    private final TimestampOperator operator;
    private final String leftOperand;
    private final String rightOperand;

    public QueryCondition(String timestampColumn,
                          TimestampOperator operator,
                          String leftOperand,
                          String rightOperand) {
        this.timestampColumn = timestampColumn;
        this.operator = operator;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }


    /**
     * 生成查询SQL中的Where子句
     */
    public String generateQuerySQL() {
        // Returns null when the column, operator or left operand is missing, or BETWEEN's right
        // operand, so no partial WHERE text is ever produced.
        if (StrUtil.isBlank(timestampColumn) || null == operator || StrUtil.isBlank(leftOperand)
                || (TimestampOperator.BETWEEN == operator && StrUtil.isBlank(rightOperand))) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(quoteIdentifier(timestampColumn));
        // LT, GT, LTE, GTE and BETWEEN have their own branches, and any other operator value falls
        // to the default equality branch.
        switch (operator) {
            case LT:
                builder.append(" < ");
                builder.append(quoteLiteral(leftOperand));
                break;
            case GT:
                builder.append(" > ");
                builder.append(quoteLiteral(leftOperand));
                break;
            case LTE:
                builder.append(" <= ");
                builder.append(quoteLiteral(leftOperand));
                break;
            case GTE:
                builder.append(" >=");
                builder.append(quoteLiteral(leftOperand));
                break;
            // Column "ts" with operands "x" and "y" gives `ts` BETWEEN 'x' AND 'y'.
            case BETWEEN:
                builder.append(" BETWEEN ");
                builder.append(quoteLiteral(leftOperand));
                builder.append(" AND ");
                builder.append(quoteLiteral(rightOperand));
                break;
            default:
                builder.append(" = ");
                builder.append(quoteLiteral(leftOperand));
                break;
        }

        return builder.toString();
    }

    /**
     * Trims the name and removes every back-quote inside it before wrapping it, so " my`col "
     * becomes `mycol`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.trim().replace("`", "") + "`";
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again: it's becomes 'it\'s'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

}
