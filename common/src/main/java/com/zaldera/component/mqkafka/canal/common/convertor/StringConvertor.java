/*
 * Maps a column's text onto the Java type of an entity field. It checks a fixed set of boxed and
 * library types in turn and throws IllegalArgumentException for any other type. Null text gives
 * null whatever the type, and text bound for a non-string type is trimmed first.
 */
package com.zaldera.component.mqkafka.canal.common.convertor;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 将列的字符串值转换为字段的类型
 */

public class StringConvertor {

    /**
     * Types are matched with equals. A primitive field such as int or boolean, or a subclass of a
     * listed type, reaches the exception. Malformed numeric text throws NumberFormatException from
     * the parse call.
     */
    public static Object convertType(Class<?> type, String columnValue) {
        if (columnValue == null) {
            return null;
        }
        if (type.equals(String.class)) {
            return columnValue;
        }
        if (type.equals(Integer.class)) {
            return Integer.parseInt(columnValue.trim());
        }
        if (type.equals(Long.class)) {
            return Long.parseLong(columnValue.trim());
        }
        if (type.equals(BigDecimal.class)) {
            return new BigDecimal(columnValue.trim());
        }
        if (type.equals(Double.class)) {
            return Double.parseDouble(columnValue.trim());
        }
        if (type.equals(Float.class)) {
            return Float.parseFloat(columnValue.trim());
        }
        if (type.equals(Number.class)) {
            return NumberUtil.parseNumber(columnValue.trim());
        }
        if (type.equals(Boolean.class)) {
            return convertToBoolean(columnValue.trim());
        }
        if (type.equals(Date.class)) {
            return parseDate(columnValue.trim());
        }
        if (type.equals(java.sql.Date.class)) {
            return parseSqlDate(columnValue.trim());
        }

        String message = StrUtil.format("不支持的转换类型，type:{}, columnValue:{}", type.getName(), columnValue);
        throw new IllegalArgumentException(message);
    }

    private static Date parseDate(String str) {
        if (str == null) {
            return null;
        }

        // hutool's DateUtil.parse chooses the pattern from the shape of the text.
        return DateUtil.parse(str);
    }

    private static Date parseSqlDate(String str) {
        if (str == null) {
            return null;
        }

        Date date = DateUtil.parse(str);
        // The full millisecond value is kept, so any time of day survives inside the
        // java.sql.Date.
        return new java.sql.Date(date.getTime());
    }

    private static boolean convertToBoolean(String value) {
        // Only "1" or "true", in any letter case, give true; anything else, such as "yes" or "0",
        // gives false without error.
        return "1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
