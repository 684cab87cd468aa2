/*
 * Holds an entity's state before and after one row event, with the event's type and time.
 */
package com.zaldera.component.mqkafka.canal.common.model;

import lombok.Data;

/**
 * 存储实体类中的信息
 */
@Data
public class EntityChangeInfo<T> {
    private String eventType;
    private Long executeTime;
    private T newEntity;
    private T oldEntity;
}
