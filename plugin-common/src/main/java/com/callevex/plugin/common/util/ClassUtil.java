/*
 * Builds plugin parameter objects from a raw map and lists the instance fields a class and its
 * superclasses declare. `buildPluginParam` round-trips the map through JSON text into the target
 * class. It uses a reflection-based reader provider so that classes loaded by a plugin's class
 * loader keep their field defaults.
 */
package com.callevex.plugin.common.util;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.reader.ObjectReaderCreator;
import com.alibaba.fastjson2.reader.ObjectReaderProvider;
import com.callevex.plugin.api.param.PluginParam;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassUtil {

    /**
     * Readers built by reflection: JSONObject.to skips the field initializers of a class that a
     * plugin's class loader loaded, losing the params' defaults, and generated readers cannot see
     * a plugin's classes.
     */
    private static final ObjectReaderProvider READERS = new ObjectReaderProvider(ObjectReaderCreator.INSTANCE);

    /**
     * Returns null when the class is null or the map is null or empty. `SupportSmartMatch` lets
     * JSON keys match field names loosely rather than only exactly.
     */
    public static PluginParam buildPluginParam(Class<? extends PluginParam> clazz, Map<String, Object> params) throws Exception {
        if (null != clazz && !CollUtil.isEmpty(params)) {
            JSONObject jsonObject = new JSONObject(params);
            return JSON.parseObject(jsonObject.toJSONString(), clazz, new JSONReader.Context(READERS, JSONReader.Feature.SupportSmartMatch));
        }
        return null;
    }

    /**
     * Walks from the class up its superclasses. The first field seen under a name is kept, so a
     * subclass field hides a superclass field of the same name. The walk stops at the first
     * superclass whose package starts with "java", such as `Object`. The result is unmodifiable,
     * its order comes from a `HashMap` and is not defined, and a null class yields null.
     */
    public static List<Field> getFields(Class<?> clazz, boolean excludeStatic) {
        if (null == clazz) {
            return null;
        }
        Class<?> targetClass = clazz;
        Map<String, Field> fieldMap = new HashMap<>();
        while (targetClass != null){
            Field[] fields = targetClass.getDeclaredFields();
            if (fields.length > 0) {
                for (Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers()) && excludeStatic) {
                        continue;
                    }
                    if (!fieldMap.containsKey(field.getName())) {
                        fieldMap.put(field.getName(), field);
                    }
                }
            }
            targetClass = targetClass.getSuperclass();
            if (targetClass.getPackage().getName().startsWith("java")) {
                targetClass = null;
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(fieldMap.values()));
    }

    /**
     * Static fields are excluded by default.
     */
    public static List<Field> getFields(Class<?> clazz) {
        return getFields(clazz, true);
    }

}
