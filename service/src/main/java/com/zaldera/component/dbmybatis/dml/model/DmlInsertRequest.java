/*
 * Single-row form of DmlBatchInsertRequest: the same column and conflict-update lists, but one
 * data map instead of a list of rows, and no batch size. The data map is a LinkedHashMap, so its
 * columns keep the order they were put in.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 插入一行，经由 batchInsertOrUpdate 执行
 */
public class DmlInsertRequest extends DmlRequest {

    /**
     * 要插入的列
     */
    private List<String> columnList;

    /**
     * 主键或唯一键冲突时要更新的列，为空时只插入
     */
    private List<String> duplicateColumnList;

    /**
     * 列名到值
     */
    private LinkedHashMap<String, Object> data;

    public List<String> getColumnList() {
        return columnList;
    }

    public List<String> getDuplicateColumnList() {
        return duplicateColumnList;
    }

    public LinkedHashMap<String, Object> getData() {
        return data;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public void setDuplicateColumnList(List<String> duplicateColumnList) {
        this.duplicateColumnList = duplicateColumnList;
    }

    public void setData(LinkedHashMap<String, Object> data) {
        this.data = data;
    }
}
