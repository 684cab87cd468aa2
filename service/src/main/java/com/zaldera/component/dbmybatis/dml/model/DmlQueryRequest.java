/*
 * Equality query over the database and table from DmlRequest. E.g. columnList [id, name] with
 * whereMap {status: PAID} selects the id and name of rows whose status is PAID, each row returned
 * as a map.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.List;
import java.util.Map;

/**
 * 查询：whereMap 的每一项都相等的行的 columnList 列（为空时为所有列）
 */
public class DmlQueryRequest extends DmlRequest {

    /**
     * 要查询的列
     */
    private List<String> columnList;

    /**
     * 列名到值的相等条件
     */
    private Map<String, ?> whereMap;

    public List<String> getColumnList() {
        return columnList;
    }

    public Map<String, ?> getWhereMap() {
        return whereMap;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public void setWhereMap(Map<String, ?> whereMap) {
        this.whereMap = whereMap;
    }
}
