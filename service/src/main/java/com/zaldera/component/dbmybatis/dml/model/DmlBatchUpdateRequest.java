/*
 * Updates one column at a time, row by row. For example, keyName id with status mapped to
 * [{id:1,status:PAID},{id:2,status:NEW}] sets status to PAID where id is 1 and to NEW where id is
 * 2.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量更新：columnKeyValueMap 的每一列，按 keyName 列的值给每行设新值
 */
public class DmlBatchUpdateRequest extends DmlRequest {

    /**
     * 用来定位行的列名
     */
    private String keyName;

    /**
     * 列名到行的列表，每行含 keyName 列的值和该列的新值
     */
    private Map<String, List<LinkedHashMap<String, Object>>> columnKeyValueMap;

    public String getKeyName() {
        return keyName;
    }

    public Map<String, List<LinkedHashMap<String, Object>>> getColumnKeyValueMap() {
        return columnKeyValueMap;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setColumnKeyValueMap(Map<String, List<LinkedHashMap<String, Object>>> columnKeyValueMap) {
        this.columnKeyValueMap = columnKeyValueMap;
    }
}
