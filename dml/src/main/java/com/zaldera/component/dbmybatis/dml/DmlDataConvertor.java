/*
 * Turns beans into rows for batch DML requests, one LinkedHashMap per bean, keyed in columnList
 * order.
 */
package com.zaldera.component.dbmybatis.dml;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class DmlDataConvertor {

    /**
     * 每个 bean 一行：按 columnList 的顺序，以下划线列名为键，取同名驼峰属性的值
     */
    public static <T> List<LinkedHashMap<String, Object>> dataList(List<T> beans, Class<T> type, List<String> columnList) {
        return beans.stream().map(bean -> {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            // Each underscore column reads the camel-case property, so update_time reads
            // updateTime.
            columnList.forEach(column -> row.put(column, BeanUtil.getProperty(bean, StrUtil.toCamelCase(column))));
            return row;
        }).collect(Collectors.toList());
    }
}
