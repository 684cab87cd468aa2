/*
 * Keyset paging over an increasing id column, which defaults to id and can be renamed per table.
 * E.g. lastId 100 and limit 50 return up to 50 rows with id above 100 in id order. The last id of
 * that page is the lastId of the next one.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.List;

/**
 * 按 id 分页查询：id 列大于 lastId 的行，按 id 排序，最多 limit 行
 */
public class DmlQueryListByLastIdWithLimitRequest extends DmlRequest {

    /**
     * 要查询的列
     */
    private List<String> columnList;

    /**
     * 递增 id 的列名
     */
    private String columnLastIdName = "id";

    /**
     * 上一页最后一行的 id
     */
    private Long lastId;

    /**
     * 最多返回的行数
     */
    private Integer limit;

    public List<String> getColumnList() {
        return columnList;
    }

    public String getColumnLastIdName() {
        return columnLastIdName;
    }

    public Long getLastId() {
        return lastId;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public void setColumnLastIdName(String columnLastIdName) {
        this.columnLastIdName = columnLastIdName;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
