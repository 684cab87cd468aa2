package com.zaldera.component.dto.field;

public class FieldUtil {

    /**
     * 取 entity 中 getter 所指的字段值
     */
    public static <T, R> R get(IGetter<? super T, R> getter, T entity) {
        return getter.get(entity);
    }

    /**
     * 字段的 getter，如 {@code Order::getId}
     */
    @FunctionalInterface
    public interface IGetter<T, R> {
        R get(T entity);
    }
}
