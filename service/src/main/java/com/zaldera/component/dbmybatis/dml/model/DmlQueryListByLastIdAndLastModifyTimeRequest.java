/*
 * Adds a time column and a window to its parent's id paging, so a page can resume inside one
 * timestamp. E.g. startTime 10:00, lastId 50 and endTime 11:00 give rows at 10:00 with id over 50,
 * then rows after 10:00 up to 11:00, by time then id, at most limit rows.
 */
package com.zaldera.component.dbmybatis.dml.model;

import java.util.Date;

/**
 * 按时间和 id 分页查询：(时间 = startTime 且 id > lastId) 或 (startTime < 时间 <= endTime) 的行，按时间、id 排序
 */
public class DmlQueryListByLastIdAndLastModifyTimeRequest extends DmlQueryListByLastIdWithLimitRequest {

    /**
     * 更新时间的列名
     */
    private String columnLastModifyTimeName;

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    public String getColumnLastModifyTimeName() {
        return columnLastModifyTimeName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setColumnLastModifyTimeName(String columnLastModifyTimeName) {
        this.columnLastModifyTimeName = columnLastModifyTimeName;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
