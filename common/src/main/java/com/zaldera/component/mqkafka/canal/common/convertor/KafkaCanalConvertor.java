/*
 * Turns row-change messages into typed Java objects. A RowItem travels as JSON text and is parsed
 * back. Its before and after column lists are matched to fields of a target class through a
 * column-to-field map from EntryUtil. Each matched value passes through
 * StringConvertor.convertType to the field's type. One path fills an old and a new entity and
 * wraps them in EntityChangeInfo, returning null on any exception. The other builds a
 * FieldChangeInfo per field, keyed by field name in column order, and lets exceptions propagate.
 */
package com.zaldera.component.mqkafka.canal.common.convertor;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.mqkafka.canal.common.model.ColumnItem;
import com.zaldera.component.mqkafka.canal.common.model.EntityChangeInfo;
import com.zaldera.component.mqkafka.canal.common.model.FieldChangeInfo;
import com.zaldera.component.mqkafka.canal.common.model.RowItem;
import com.zaldera.component.mqkafka.canal.common.util.EntryUtil;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaCanalConvertor {

    private static final Logger log = LoggerFactory.getLogger(KafkaCanalConvertor.class);

    /**
     * Writes the whole RowItem, both column lists included, with fastjson; convertToRowItem reads
     * this form back.
     */
    public static String convertToString(RowItem rowItem) {
        return JSON.toJSONString(rowItem);
    }

    public static RowItem convertToRowItem(String data) {
        return JSON.parseObject(data, RowItem.class);
    }

    /**
     * 将消息转换为实体类
     *
     * @param data 待转换的消息
     * @return 如果转换失败，会返回空，需要做判空处理；成功的话，返回实体类对象
     */

    public static <T> EntityChangeInfo<T> convertToEntityChangeInfo(Class<T> clazz, String data) {
        // Parsing happens outside the try block of the overload below, so a parse exception
        // reaches the caller instead of becoming null.
        RowItem rowItem = convertToRowItem(data);
        return convertToEntityChangeInfo(clazz, rowItem);
    }

    /**
     * Both entities come from the class's no-arg constructor, so the class needs one, and fields
     * with no matching column keep their defaults. Any exception, such as a failed type conversion
     * or a repeated column name, is logged at warn level and yields null, as does a row with both
     * lists empty.
     */
    public static <T> EntityChangeInfo<T> convertToEntityChangeInfo(Class<T> clazz, RowItem rowItem) {
        try {
            final T newEntity = clazz.newInstance();
            final T oldEntity = clazz.newInstance();

            // 设置固定的字段
            rowItem.setEventType(rowItem.getEventType());
            rowItem.setExecuteTime(rowItem.getExecuteTime());

            // Only columns found in this map are copied; any other column in the message is
            // ignored.
            Map<String, Field> columnNameToFieldMap = EntryUtil.getColumnNameToFieldMap(clazz);

            List<ColumnItem> beforeColumnItemList = rowItem.getBeforeColumnItemList();
            List<ColumnItem> afterColumnItemList = rowItem.getAfterColumnItemList();
            // CollUtil.isEmpty treats null like an empty list, so a row with neither list gives
            // null rather than an empty change.
            if (CollUtil.isEmpty(beforeColumnItemList) && CollUtil.isEmpty(afterColumnItemList)) {
                return null;
            }

            // Collectors.toMap throws on a repeated column name, which lands in the catch below
            // and gives null.
            Map<String, ColumnItem> beforeNameToColumnItemMap = beforeColumnItemList.stream().collect(Collectors.toMap(ColumnItem::getName, Function.identity()));
            Map<String, ColumnItem> afterNameToColumnItemMap = afterColumnItemList.stream().collect(Collectors.toMap(ColumnItem::getName, Function.identity()));

            // The loop walks the before list when it has entries, otherwise the after list. With
            // only an after list, the old entity's fields are set to null while the new one is
            // filled. When the before list has entries, a column found only in the after list is
            // skipped.
            List<ColumnItem> columnItemList = CollUtil.isEmpty(beforeColumnItemList) ? afterColumnItemList : beforeColumnItemList;
            for (ColumnItem columnItem : columnItemList) {
                String columnName = columnItem.getName();
                if (!columnNameToFieldMap.containsKey(columnName)) {
                    continue;
                }

                Field field = columnNameToFieldMap.get(columnName);
                String fieldName = field.getName();

                // A column missing from one side yields null, which convertType passes through, so
                // that entity's field is set to null.
                String oldValueStr = Optional.ofNullable(beforeNameToColumnItemMap.get(columnName)).map(ColumnItem::getValue).orElse(null);
                String newValueStr = Optional.ofNullable(afterNameToColumnItemMap.get(columnName)).map(ColumnItem::getValue).orElse(null);

                Object oldValue = StringConvertor.convertType(field.getType(), oldValueStr);
                Object newValue = StringConvertor.convertType(field.getType(), newValueStr);

                BeanUtil.setFieldValue(newEntity, fieldName, newValue);
                BeanUtil.setFieldValue(oldEntity, fieldName, oldValue);
            }

            EntityChangeInfo<T> entityChangeInfo = new EntityChangeInfo<>();
            entityChangeInfo.setOldEntity(oldEntity);
            entityChangeInfo.setNewEntity(newEntity);
            entityChangeInfo.setEventType(rowItem.getEventType());
            entityChangeInfo.setExecuteTime(rowItem.getExecuteTime());
            return entityChangeInfo;
        } catch (Exception e) {
            // The whole row is serialized into the log message so the failing input can be seen.
            String message = StrUtil.format("[MessageConvertor#convertToEntity]: 转换 rowItem 异常，clazz:{}, rowItem:{}",
                    clazz.getName(), JSON.toJSONString(rowItem));
            log.warn(message, e);
            return null;
        }
    }


    // 转换的是多条数据
    public static <T> List<Map<String, FieldChangeInfo>> convertToChangeInfoMapList(Class<T> clazz, List<RowItem> rowItemList) {
        // Rows that give an empty map, such as rows with no columns or none mapped to the class,
        // are dropped. The result can then be shorter than the input and no longer lines up with
        // it by index.
        if (CollUtil.isEmpty(rowItemList)) {
            return ListUtil.empty();
        }
        return rowItemList
                .stream()
                .map(it -> convertToChangeInfoMap(clazz, it))
                .filter(CollUtil::isNotEmpty)
                .collect(Collectors.toList());

    }

    // 转换的是单条数据
    public static <T> Map<String, FieldChangeInfo> convertToChangeInfoMap(Class<T> clazz, RowItem rowItem) {

        // LinkedHashMap keeps entries in the order the columns are walked.
        Map<String, FieldChangeInfo> fieldNameToChangeInfoMap = new LinkedHashMap<>();
        Map<String, Field> columnNameToFieldMap = EntryUtil.getColumnNameToFieldMap(clazz);

        List<ColumnItem> beforeColumnItemList = rowItem.getBeforeColumnItemList();
        List<ColumnItem> afterColumnItemList = rowItem.getAfterColumnItemList();
        if (CollUtil.isEmpty(beforeColumnItemList) && CollUtil.isEmpty(afterColumnItemList)) {
            return fieldNameToChangeInfoMap;
        }

        // No try block here, so a repeated column name makes toMap throw straight to the caller.
        Map<String, ColumnItem> beforeNameToColumnItemMap = beforeColumnItemList.stream().collect(Collectors.toMap(ColumnItem::getName, Function.identity()));
        Map<String, ColumnItem> afterNameToColumnItemMap = afterColumnItemList.stream().collect(Collectors.toMap(ColumnItem::getName, Function.identity()));

        List<ColumnItem> columnItemList = CollUtil.isEmpty(beforeColumnItemList) ? afterColumnItemList : beforeColumnItemList;
        for (ColumnItem columnItem : columnItemList) {
            String columnName = columnItem.getName();
            if (!columnNameToFieldMap.containsKey(columnName)) {
                continue;
            }

            Field field = columnNameToFieldMap.get(columnName);
            String fieldName = field.getName();

            String oldValueStr = Optional.ofNullable(beforeNameToColumnItemMap.get(columnName)).map(ColumnItem::getValue).orElse(null);
            String newValueStr = Optional.ofNullable(afterNameToColumnItemMap.get(columnName)).map(ColumnItem::getValue).orElse(null);

            Object oldValue = StringConvertor.convertType(field.getType(), oldValueStr);
            Object newValue = StringConvertor.convertType(field.getType(), newValueStr);

            FieldChangeInfo fieldChangeInfo = new FieldChangeInfo();
            fieldChangeInfo.setEventType(rowItem.getEventType());
            // Change is judged on the raw strings, not the converted values. For a BigDecimal
            // field, before "1.0" and after "1.00" count as changed, and null on both sides counts
            // as unchanged.
            fieldChangeInfo.setChanged(!StrUtil.equals(oldValueStr, newValueStr));
            fieldChangeInfo.setExecuteTime(rowItem.getExecuteTime());
            fieldChangeInfo.setColumnName(columnName);
            fieldChangeInfo.setFieldName(fieldName);
            fieldChangeInfo.setOldValue(oldValue);
            fieldChangeInfo.setNewValue(newValue);

            // put replaces any earlier entry, so if two columns map to the same field name only
            // the later one is kept.
            fieldNameToChangeInfoMap.put(fieldName, fieldChangeInfo);
        }

        return fieldNameToChangeInfoMap;
    }
}
