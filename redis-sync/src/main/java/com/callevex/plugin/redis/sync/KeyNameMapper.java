/*
 * Turns a source Redis key name into a destination name by one rule fixed at construction. A blank
 * rule keeps the name unchanged. A rule containing "->" replaces every regex match of its left
 * side with its right side. Any other rule is a template in which every "{}" is replaced by the
 * source name.
 */
package com.callevex.plugin.redis.sync;

import cn.hutool.core.util.StrUtil;

import java.util.regex.Matcher;

public class KeyNameMapper {
    private final String rule;
    private boolean sameToSrc;
    private boolean isReplacePart;
    private String fromPart;
    private String toPart;

    public KeyNameMapper(String rule) {
        this.rule = rule;
        if (StrUtil.isNotBlank(rule)) {
            if (this.rule.contains("->")) {
                isReplacePart = true;
                String[] parts = rule.split("->");
                // Exactly one arrow is accepted: "a->b->c" splits into three parts, and "a->"
                // splits into one because split drops trailing empty strings, so both throw.
                if (parts.length != 2) {
                    throw new IllegalArgumentException("无法识别的规则：" + rule);
                }
                fromPart = parts[0].trim();
                toPart = parts[1].trim();
            }
        } else {
            sameToSrc = true;
        }
    }

    public String map(String src) {
        // fromPart is used as a regex and toPart as a replacement string, while the template path
        // quotes src so that '$' or '\' in a key stays literal. For example "{}_td" maps "test" to
        // "test_td", and "a -> b" maps "axxbxxcxx" to "bxxbxxcxx". A template without "{}" returns
        // the rule itself for every key.
        return sameToSrc ? src : (isReplacePart ? src.replaceAll(fromPart, toPart) : rule.replaceAll("\\{}", Matcher.quoteReplacement(src)));
    }


    public static void main(String[] args) {
        KeyNameMapper mapper = new KeyNameMapper("{}_td");
        System.out.println(mapper.map("test"));
        mapper = new KeyNameMapper("a -> b");
        System.out.println(mapper.map("axxbxxcxx"));
        mapper = new KeyNameMapper("x->y");
        System.out.println(mapper.map("x1y2z3"));
    }

}
