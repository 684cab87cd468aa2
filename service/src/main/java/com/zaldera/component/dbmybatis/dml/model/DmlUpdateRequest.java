/*
 * Combines new column values with equality conditions. E.g. data {status: PAID} with whereMap {id:
 * 7} sets status to PAID on rows where id is 7. The data map keeps the columns in the order they
 * were put.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 更新：把 whereMap 命中的行的各列设为 data 中的值
 */
public class DmlUpdateRequest extends DmlRequest {

    /**
     * 列名到新值
     */
    private LinkedHashMap<String, Object> data;

    /**
     * 列名到值的相等条件
     */
    private Map<String, ?> whereMap;

    public LinkedHashMap<String, Object> getData() {
        return data;
    }

    public Map<String, ?> getWhereMap() {
        return whereMap;
    }

    public void setData(LinkedHashMap<String, Object> data) {
        this.data = data;
    }

    public void setWhereMap(Map<String, ?> whereMap) {
        this.whereMap = whereMap;
    }
}
