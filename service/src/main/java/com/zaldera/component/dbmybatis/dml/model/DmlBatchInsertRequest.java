/*
 * Carries one multi-row insert: the columns, the rows as column-to-value maps, optional columns to
 * update on a key conflict and an optional cap on rows per batch. Each row is a LinkedHashMap, so
 * its keys keep insertion order.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 批量插入，经由 batchInsertOrUpdate 执行
 */
public class DmlBatchInsertRequest extends DmlRequest {

    /**
     * 要插入的列
     */
    private List<String> columnList;

    /**
     * 主键或唯一键冲突时要更新的列，为空时只插入
     */
    private List<String> duplicateColumnList;

    /**
     * 每行一个列名到值的 map
     */
    private List<LinkedHashMap<String, Object>> dataList;

    /**
     * 每批最多的行数，为空时为 AbstractDmlService.SPLIT_SIZE
     */
    private Integer maxBatchSize;

    public List<String> getColumnList() {
        return columnList;
    }

    public List<String> getDuplicateColumnList() {
        return duplicateColumnList;
    }

    public List<LinkedHashMap<String, Object>> getDataList() {
        return dataList;
    }

    /**
     * With a cap of 1,000, a dataList of 2,500 rows needs at least three batches.
     */
    public Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public void setDuplicateColumnList(List<String> duplicateColumnList) {
        this.duplicateColumnList = duplicateColumnList;
    }

    public void setDataList(List<LinkedHashMap<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public void setMaxBatchSize(Integer maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }
}
