/*
 * Substitutes context variables into text as SQL string literals, wrapping each value in single
 * quotes and doubling any quotes inside it.
 */
package com.callevex.plugin.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.callevex.plugin.api.PluginContext;
import com.callevex.plugin.api.PluginContextParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.regex.Matcher;

public class VariableUtil {
    private static final Logger log = LoggerFactory.getLogger(VariableUtil.class);

    public static String replaceVariables(String content, PluginContext context) {
        // Text is returned unchanged when it is blank or the context defines no variables.
        if (StrUtil.isBlank(content) || CollUtil.isEmpty(context.variables())) {
            return content;
        }
        for (PluginContextParam param : context.variables()) {
            // Presence is checked with the plain code, but the replacement uses the variable's
            // regex.
            if (content.contains(param.getCode())) {
                Object replace = context.getVariableValue(param.getCode());
                // Variables with no value are left in the text untouched.
                if (null == replace) {
                    continue;
                }
                log.info("替换变量：{}， 值：{}", param.getCode(), replace);
                // The value "O'Brien" becomes 'O''Brien'. `quoteReplacement` keeps `$` and `\` in
                // the value from being read as regex group references.
                content = content.replaceAll(param.getRegExp(), Matcher.quoteReplacement("'" + replace.toString().replace("'", "''") + "'"));
            }
        }
        return content;
    }
}
