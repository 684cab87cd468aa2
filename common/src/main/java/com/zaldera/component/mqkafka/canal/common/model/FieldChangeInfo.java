/*
 * Records one entity field's change: event, time, column and field names, old and new values,
 * changed flag.
 */
package com.zaldera.component.mqkafka.canal.common.model;

import lombok.Data;

/**
 * 实体类中一个字段的变化
 */
@Data
public class FieldChangeInfo {
    private String eventType;
    private Long executeTime;
    private String columnName;
    private String fieldName;
    private Boolean changed;
    private Object oldValue;
    private Object newValue;
}
