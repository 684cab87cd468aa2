/*
 * Carries one row's change: event type, source schema and table, two timestamps, extra parameters,
 * and the column values before and after. itemKey joins schema and table with a colon, so schema
 * "shop" and table "order" give "shop:order".
 */
package com.zaldera.component.mqkafka.canal.common.model;

import cn.hutool.core.util.StrUtil;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 一次数据操作的变化
 */
@Data
public class RowItem {
    private String eventType;
    private String schemaName;
    private String tableName;
    private Long executeTime;
    private Long triggerTime;
    private Map<String, Object> extraParam;
    private List<ColumnItem> beforeColumnItemList;
    private List<ColumnItem> afterColumnItemList;

    public String itemKey() {
        return StrUtil.format("{}:{}", schemaName, tableName);
    }
}
