/*
 * Maps each non-static field of a class, including those inherited from superclasses, to its
 * underscore column name.
 */
package com.zaldera.component.mqkafka.canal.common.util;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EntryUtil {

    /**
     * 类的每个非静态字段（含父类的），以其下划线列名为键，如 orderNo 对应 order_no
     */
    public static Map<String, Field> getColumnNameToFieldMap(Class<?> clazz) {
        // Where two fields give the same column name, such as a subclass field hiding a parent's,
        // the first one ReflectUtil returns is kept instead of failing.
        return Arrays.stream(ReflectUtil.getFields(clazz))
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .collect(Collectors.toMap(field -> StrUtil.toUnderlineCase(field.getName()), Function.identity(), (first, second) -> first));
    }
}
