/*
 * Pairs the database and table from DmlRequest with column-equals-value conditions; the wildcard
 * value type lets a map of any value type be passed.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.Map;

/**
 * 删除 whereMap 命中的行
 */
public class DmlDeleteRequest extends DmlRequest {

    /**
     * 列名到值的相等条件
     */
    private Map<String, ?> whereMap;

    public Map<String, ?> getWhereMap() {
        return whereMap;
    }

    public void setWhereMap(Map<String, ?> whereMap) {
        this.whereMap = whereMap;
    }
}
