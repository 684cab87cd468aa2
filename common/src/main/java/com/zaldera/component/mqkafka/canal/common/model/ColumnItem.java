/*
 * Holds one column of a changed row: position, name, raw text value, SQL types and key, null and
 * updated flags.
 */
package com.zaldera.component.mqkafka.canal.common.model;

import lombok.Data;

/**
 * 一行数据中的一列
 */
@Data
public class ColumnItem {
    private Integer index;
    private String name;
    private String value;
    private Integer sqlType;
    private String mysqlType;
    private Boolean isKey;
    private Boolean isNull;
    private Boolean isUpdated;
}
