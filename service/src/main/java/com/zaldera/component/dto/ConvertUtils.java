/*
 * Wraps hutool's BeanUtil, so callers convert one model object into another class with one static
 * call.
 */
package com.zaldera.component.dto;

import cn.hutool.core.bean.BeanUtil;

public class ConvertUtils {

    /**
     * 把 source 的同名属性复制到一个新的 targetClass 对象中
     */
    public static <T> T convert(Object source, Class<T> targetClass) {
        return BeanUtil.copyProperties(source, targetClass);
    }
}
