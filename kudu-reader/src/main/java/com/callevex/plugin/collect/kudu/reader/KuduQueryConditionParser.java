/*
 * Turns a text filter such as "where a = 1 and b between 1 and 10 and c is null" into Kudu
 * predicates for a scanner. The constructor indexes the table's columns by name.
 * parseQueryCondition strips a leading where, splits the text on and, and sends each clause by its
 * keywords or operators to one of the clause parsers, collecting what they return. Every clause
 * parser looks up its column in the shared name map and returns null for an unknown column, so
 * such clauses are dropped, while malformed clauses throw IllegalArgumentException. Operand text
 * is unquoted and then converted to the column's Java type before the predicate is built.
 */
package com.callevex.plugin.collect.kudu.reader;

import cn.hutool.core.util.StrUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduPredicate.ComparisonOp;

/**
 * 句法参考:
 * field1=a AND field2=b AND field3 between 1 and 10 AND field4 > 3 AND field5 is null AND field6 is not null AND field6 in (1,2,3)
 */
public final class KuduQueryConditionParser {

    private List<ColumnSchema> columns;

    /**
     * Lookup by exact, case-sensitive column name; if two columns shared a name, the later one
     * would replace the earlier.
     */
    private Map<String, ColumnSchema> columnMap;

    public KuduQueryConditionParser(List<ColumnSchema> columns) {
        this.columns = columns;
        this.columnMap = new HashMap<>();
        for (ColumnSchema col : columns) {
            this.columnMap.put(col.getName(), col);
        }
    }

    public static void main(String[] args) {
        String t = "whEre a";
        System.out.println(t.replaceAll("(?i)where", ""));
        String t2 = "AND 1 and 2 And 3";
        System.out.println(Arrays.toString(t2.split("(?i)and")));
        String t3 = "1";
        System.out.println(Arrays.toString(t3.split("(?i)and")));
        String t4 = " name =  a  ";
        System.out.println(Arrays.toString(t4.split("\\s+")));
        String t5 = " name = A ";
        System.out.println(t5.matches(".*(?i)Na.*"));
    }

    /**
     * Blank input gives null, not an empty list. Otherwise the list can still be empty when every
     * clause names an unknown column.
     */
    public List<KuduPredicate> parseQueryCondition(String queryCondition) {
        if (StrUtil.isBlank(queryCondition)) {
            return null;
        }

        List<KuduPredicate> predicates = new ArrayList<>();
        // Removes where only at the very start, in any case and as a whole word: "whereabouts = 1"
        // keeps its text because \b needs a word boundary after where.
        queryCondition = queryCondition.replaceAll("(?i)^\\s*where\\b", "");

        // The and that follows "between min" belongs to that clause.
        String[] parts = queryCondition.split("(?i)(?<!\\bbetween\\s{1,20}\\S{1,100})(^|\\s+)and\\s+");
        // The split breaks at and, in any case, when it follows whitespace or the start of the
        // text. For "a between 1 and 10 AND b = 2" the lookbehind sees "between 1" before the
        // first and, so the parts are "a between 1 and 10" and "b = 2". The lookbehind only
        // protects a min of at most 100 characters after at most 20 whitespace characters.
        for (String part : parts) {
            part = part.trim();
            // A leading and, as in "and a = 1", splits off an empty first part, which is skipped
            // here.
            if (part.length() == 0) {
                continue;
            }

            KuduPredicate predicate = null;
            // Clauses are routed by content, not position: the compare test fires on any of = > <,
            // the null test on the word null anywhere, then between, then in. A later test that
            // matches replaces predicate.
            if (part.contains("=") || part.contains(">") || part.contains("<")) {
                predicate = parseCompareCondition(part);
            }

            if (part.matches(".*(?i)null.*")) {
                predicate = parseNullableCondition(part);
            }

            // Between yields two predicates, so both are added here directly instead of through
            // predicate.
            if (part.matches(".*(?i)between.*(?i)and.*")) {
                KuduPredicate[] arr = parseBetweenAndCondition(part);
                if (null != arr) {
                    predicates.add(arr[0]);
                    predicates.add(arr[1]);
                }
            }

            // Only a clause that ends in a parenthesised list reaches the in parser.
            if (part.matches("(?i).*in\\s+\\(.+\\)")) {
                predicate = parseInCondition(part);
            }

            if (null != predicate) {
                predicates.add(predicate);
            }
        }
        return predicates;
    }

    /**
     * Splits on whitespace, so operators and values must be separated by whitespace and a value
     * cannot contain any: "a=1" is one token and "a = 'x y'" is four.
     */
    private List<String> parseTokens(String condition) {
        String[] parts = condition.split("\\s+");
        List<String> list = new ArrayList<>();
        for (String part : parts) {
            if (part.length() > 0) {
                list.add(part);
            }
        }
        return list;
    }

    /**
     * Produces two inclusive bounds, >= min and <= max, each unquoted as for =. Returns null when
     * the column is unknown.
     */
    private KuduPredicate[] parseBetweenAndCondition(String condition) {
        List<String> list = parseTokens(condition);
        int size = list.size();
        //格式必然是 field between min and max
        if (size != 5) {
            throw new IllegalArgumentException("不支持的表达式:" + condition);
        }
        // The column is looked up before the keywords are checked, so a five-token clause with an
        // unknown column returns null even if its keywords are wrong.
        ColumnSchema columnSchema = columnMap.get(list.get(0));
        if (columnSchema == null) {
            return null;
        }
        if (!list.get(1).equalsIgnoreCase("between") || !list.get(3).equalsIgnoreCase("and")) {
            throw new IllegalArgumentException("不支持的表达式:" + condition);
        }

        return new KuduPredicate[] {
                KuduPredicate.newComparisonPredicate(columnSchema, KuduPredicate.ComparisonOp.GREATER_EQUAL, typed(columnSchema, unquote(list.get(2)))),
                KuduPredicate.newComparisonPredicate(columnSchema, KuduPredicate.ComparisonOp.LESS_EQUAL, typed(columnSchema, unquote(list.get(4))))
        };
    }

    /**
     * Accepts exactly "col is null" or "col is not null" with the keywords in any case; the column
     * name must match exactly.
     */
    private KuduPredicate parseNullableCondition(String condition) {
        List<String> list = parseTokens(condition);
        int size = list.size();
        if (size < 3 || size > 4) {
            throw new IllegalArgumentException("不支持的表达式:" + condition);
        }
        ColumnSchema columnSchema = columnMap.get(list.get(0));
        if (columnSchema == null) {
            return null;
        }

        if (size == 3 && list.get(1).equalsIgnoreCase("is") && list.get(2).equalsIgnoreCase("null")) {
            return KuduPredicate.newIsNullPredicate(columnSchema);
        } else if (size == 4 && list.get(1).equalsIgnoreCase("is") && list.get(2).equalsIgnoreCase("not") && list.get(3).equalsIgnoreCase("null")) {
            return KuduPredicate.newIsNotNullPredicate(columnSchema);
        }
        throw new IllegalArgumentException("不支持的表达式:" + condition);
    }

    /**
     * Values are split on commas, trimmed and unquoted as for =, and empty entries are dropped.
     * The in keyword is found case-insensitively. Returns null for an unknown column, missing
     * parentheses or an empty list.
     */
    private KuduPredicate parseInCondition(String condition) {
        // The field is everything before the first " in ". For "f IN (1, 2)", inIndex is 1 and the
        // field is "f".
        int inIndex = condition.toLowerCase().indexOf(" in ");
        String field = condition.substring(0, inIndex).trim();
        ColumnSchema columnSchema = columnMap.get(field);
        if (columnSchema == null) {
            return null;
        }

        // inIndex + 3 is the space after in, so the list runs from the first ( after the keyword
        // to the first ) after that. For "f in ('a', 'b', )", listPart is "'a', 'b', " and the
        // values are a and b.
        int leftIndex = condition.indexOf("(", inIndex + 3);
        int rightIndex = condition.indexOf(")", leftIndex + 1);

        if (leftIndex < 0 || rightIndex < 0) {
            return null;
        }

        String listPart = condition.substring(leftIndex + 1, rightIndex);

        String[] parts = listPart.split(",");
        List<Object> list = new ArrayList<>();
        for (String part : parts) {
            part = part.trim();
            if (part.length() > 0) {
                list.add(typed(columnSchema, unquote(part)));
            }
        }
        if (list.size() == 0) {
            return null;
        }
        return KuduPredicate.newInListPredicate(columnSchema, list);
    }

    /**
     * A comparison needs exactly three tokens: column, one of five operators, and value. An
     * unknown column returns null before the operator is checked.
     */
    private KuduPredicate parseCompareCondition(String condition) {
        List<String> list = parseTokens(condition);
        if (list.size() != 3) {
            throw new IllegalArgumentException("不支持的表达式:" + condition);
        }

        String colName = list.get(0);
        ColumnSchema columnSchema = columnMap.get(colName);
        if (null == columnSchema) {
            return null;
        }

        ComparisonOp op;
        // Matching is exact, so operators such as !=, == or <> reach default and throw.
        switch (list.get(1)) {
            case ">=":
                op = ComparisonOp.GREATER_EQUAL;
                break;
            case "<=":
                op = ComparisonOp.LESS_EQUAL;
                break;
            case ">":
                op = ComparisonOp.GREATER;
                break;
            case "<":
                op = ComparisonOp.LESS;
                break;
            case "=":
                op = ComparisonOp.EQUAL;
                break;
            default:
                throw new IllegalArgumentException("无法识别的操作符:" + list.get(1));
        }

        return KuduPredicate.newComparisonPredicate(columnSchema, op, typed(columnSchema, unquote(list.get(2))));
    }

    /**
     * Strips one pair of single quotes only when something lies between them: "'abc'" becomes abc,
     * while "''" and a lone quote come back unchanged. Inner quotes are not unescaped.
     */
    private static String unquote(String operand) {
        if (operand.length() > 2 && operand.charAt(0) == '\'' && operand.charAt(operand.length() - 1) == '\'') {
            return operand.substring(1, operand.length() - 1);
        }
        return operand;
    }

    /**
     * The operand as a value of the column's type, which KuduPredicate requires: "3" is an
     * Integer for an INT32 column, and date and timestamp text take the java.sql forms, as
     * 2024-01-02 and 2024-01-02T10:00:00.
     */
    private static Object typed(ColumnSchema column, String value) {
        // Each valueOf throws on text that does not fit the type, e.g. "abc" for INT32 or "300"
        // for INT8. Boolean.valueOf never throws; it gives true only for true in any case and
        // false for anything else.
        switch (column.getType()) {
            case INT8:
                return Byte.valueOf(value);
            case INT16:
                return Short.valueOf(value);
            case INT32:
                return Integer.valueOf(value);
            case INT64:
                return Long.valueOf(value);
            case BOOL:
                return Boolean.valueOf(value);
            case FLOAT:
                return Float.valueOf(value);
            case DOUBLE:
                return Double.valueOf(value);
            case DECIMAL:
                return new BigDecimal(value);
            case DATE:
                return Date.valueOf(value);
            case UNIXTIME_MICROS:
                // A value cannot hold a space, so date and time are joined by T.
                return Timestamp.valueOf(value.replace('T', ' '));
            // STRING, VARCHAR and any other type keep the text as it is.
            default:
                return value;
        }
    }
}
