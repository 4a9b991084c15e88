/*
 * Matches names against a simple `*` wildcard pattern. The constructor splits the pattern once
 * into a required prefix, a required suffix and a list of pieces that must appear in between.
 * `apply` checks the prefix and strips it, then checks the suffix and strips it, then requires
 * each remaining piece to occur somewhere in what is left. A blank pattern or a lone "*" matches
 * everything.
 */
package com.callevex.plugin.common.util;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NamePattern {

    /**
     * 原始的
     * 123456.txt 123456
     * 123456.txt 123*
     * 123456.txt *456
     * 112233.txt 123*.txt
     * 123xxx789.txt 123*xxx*789.txt*
     * aaabbbbccc
     * 567
     */
    private String srcPattern;

    /**
     * 全部拿走√
     */
    private boolean selectAll;

    /**
     * 123* √
     */
    private String startWith;

    /**
     * *456 √
     */
    private String endWith;

    /**
     * 123*456   √
     * 123*456*789 √
     * 包含的: *xxx*ccc
     */
    private List<String> contains;

    /**
     * For example, "123*.txt" splits into ["123", ".txt"], giving prefix "123" and suffix ".txt".
     * "123*456*.txt" gives prefix "123", suffix ".txt" and pieces ["456"]. "*.txt" leaves a blank
     * prefix, which later becomes null.
     */
    public NamePattern(String pattern) {
        this.srcPattern = pattern;
        if (StrUtil.isBlank(pattern)) {
            selectAll = true;
        } else {
            // 处理星号
            this.srcPattern = this.srcPattern.trim();
            if (this.srcPattern.contains("*")) {
                // 有星号的情况
                if (this.srcPattern.equals("*")) {
                    this.selectAll = true;
                } else {
                    // A leading or trailing * leaves an empty first or last part, so there are
                    // always at least two.
                    String[] parts = this.srcPattern.split("\\*", -1);
                    // Two parts means exactly one star: the text before it is the prefix and the
                    // text after it is the suffix.
                    if (parts.length == 2) {
                        startWith = parts[0];
                        endWith = parts[1];
                    } else {
                        // 大于2说明后面有多个*
                        contains = new ArrayList<>();
                        contains.addAll(Arrays.asList(parts));
                        startWith = contains.remove(0);
                        endWith = contains.remove(contains.size() - 1);
                    }
                }
            } else {
                // 没有星号		
                contains = new ArrayList<>();
                contains.add(this.srcPattern);
            }
        }
        // Blank prefix, suffix and pieces are dropped so they impose no check. For example, "**"
        // splits into three empty parts, keeps nothing, and so matches every name.
        if (StrUtil.isBlank(startWith)) {
            startWith = null;
        }
        if (StrUtil.isBlank(endWith)) {
            endWith = null;
        }
        if (null != contains) {
            contains.removeIf(CharSequenceUtil::isBlank);
        }
    }

    /**
     * Prints the parsed parts and sample match results for several patterns.
     */
    public static void main(String[] args) {
        NamePattern p1 = new NamePattern("*");
        System.out.println(p1.selectAll);
        System.out.println(p1.startWith);
        System.out.println(p1.endWith);
        System.out.println(p1.contains);
        System.out.println(p1.apply("abc"));
        System.out.println(p1.apply("*"));
        System.out.println("-----");
        NamePattern p2 = new NamePattern("*.txt");
        System.out.println(p2.selectAll);
        System.out.println(p2.startWith);
        System.out.println(p2.endWith);
        System.out.println(p2.contains);
        System.out.println(p2.apply("abc"));
        System.out.println(p2.apply("abc.txt"));
        System.out.println("-----");
        NamePattern p3 = new NamePattern("123");
        System.out.println(p3.selectAll);
        System.out.println(p3.startWith);
        System.out.println(p3.endWith);
        System.out.println(p3.contains);
        System.out.println(p3.apply("1223"));
        System.out.println(p3.apply("a123c32123"));
        System.out.println("-----");
        NamePattern p4 = new NamePattern("123*");
        System.out.println(p4.selectAll);
        System.out.println(p4.startWith);
        System.out.println(p4.endWith);
        System.out.println(p4.contains);
        System.out.println(p4.apply("123456.txt"));
        System.out.println(p4.apply("a123.txt"));
        System.out.println("-----");
        NamePattern p5 = new NamePattern("123*.txt");
        System.out.println(p5.selectAll);
        System.out.println(p5.startWith);
        System.out.println(p5.endWith);
        System.out.println(p5.contains);
        System.out.println(p5.apply("123345.txt"));
        System.out.println(p5.apply("123.txt"));
        System.out.println("-----");
        NamePattern p6 = new NamePattern("123*456*.txt");
        System.out.println(p6.selectAll);
        System.out.println(p6.startWith);
        System.out.println(p6.endWith);
        System.out.println(p6.contains);
        System.out.println(p6.apply("123456.txt"));
        System.out.println(p6.apply("12374569.txt"));
        System.out.println("-----");
        NamePattern p7 = new NamePattern("123*123*.txt");
        System.out.println(p7.selectAll);
        System.out.println(p7.startWith);
        System.out.println(p7.endWith);
        System.out.println(p7.contains);
        System.out.println(p7.apply("123.txt"));
        System.out.println(p7.apply("1237123.txt"));

    }

    /**
     * 判断名字是否满足
     */
    public boolean apply(String name) {
        String copy = name;
        // `selectAll` returns before the name is used, so any name, even null, matches.
        if (selectAll) {
            return true;
        }
        if (null != startWith) {
            if (!copy.startsWith(startWith)) {
                return false;
            }
            // The prefix is removed before the suffix check so the two cannot overlap. With
            // "123*123*.txt", the name "123.txt" strips to "" and then fails the piece check.
            // "1237123.txt" strips to "7123", which contains "123".
            copy = copy.substring(startWith.length());
        }
        if (null != endWith) {
            if (!copy.endsWith(endWith)) {
                return false;
            }
            copy = copy.substring(0, copy.length() - endWith.length());
        }
        if (null != contains) {
            for (String contain : contains) {
                // Each piece is searched independently in the stripped middle, with no order
                // between pieces. For example, "12374569.txt" leaves "74569", which contains
                // "456".
                if (!copy.contains(contain)) {
                    return false;
                }
            }
        }
        return true;
    }

}
