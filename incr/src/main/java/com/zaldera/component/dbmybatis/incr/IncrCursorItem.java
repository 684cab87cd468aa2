/*
 * Holds one row of the cursor table: the synced source table, its column settings, page size,
 * enabled flag and the (lastModifyTime, lastId) position reached. IncrCursorItemServiceImpl reads
 * and writes it, and AbstractIncrUpdater reads the position and passes the item to the consumer.
 */
package com.zaldera.component.dbmybatis.incr;

import java.util.Date;
import java.util.Objects;

public class IncrCursorItem {
    /**
     * 主键
     */
    private Integer id;
    /**
     * 唯一标识
     */
    private String name;
    /**
     * Passed as the first argument of the DynamicDmlApiService queries for the source table and
     * its column list; initIncrCursorItem leaves it null on new rows.
     */
    private String ds;
    /**
     * 同步表的库名
     */
    private String dbName;
    /**
     * 同步表的表名
     */
    private String tableName;
    /**
     * 同步哪些列，逗号分隔
     */
    private String columnNames;
    /**
     * 递增id字段名
     */
    private String columnLastIdName;
    /**
     * 设置分页大小
     */
    private Integer maxLimit;
    /**
     * 递增时间字段名
     */
    private String columnLastModifyTimeName;
    /**
     * 上一次更新成功记录最大id值
     */
    private Long lastId;
    /**
     * 上一次更新成功的记录的时间
     */
    private Date lastModifyTime;
    /**
     * 是否启用
     */
    private Boolean status;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * Sets only the three key fields, throwing NullPointerException that names a missing one.
     */
    public void init(String name, String dbName, String tableName) {
        this.name = Objects.requireNonNull(name, "name 不可为空");
        this.dbName = Objects.requireNonNull(dbName, "dbName 不可为空");
        this.tableName = Objects.requireNonNull(tableName, "tableName 不可为空");
    }

    /**
     * Gives a leading underscore form: name order, dbName shop, tableName t_order yields
     * _order_shop_t_order; a null part makes concat throw NullPointerException.
     */
    public String uniqKey() {
        return "".concat("_").concat(this.name).concat("_").concat(this.dbName).concat("_").concat(this.tableName);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDs() {
        return ds;
    }

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Comma-separated; split without trimming both for the query column list and by
     * checkIncrCursorItem.
     */
    public String getColumnNames() {
        return columnNames;
    }

    public String getColumnLastIdName() {
        return columnLastIdName;
    }

    /**
     * Used as the page limit of each query; new rows get 200.
     */
    public Integer getMaxLimit() {
        return maxLimit;
    }

    public String getColumnLastModifyTimeName() {
        return columnLastModifyTimeName;
    }

    /**
     * Paired with lastModifyTime as the resume position; new rows start at 0.
     */
    public Long getLastId() {
        return lastId;
    }

    /**
     * New rows start one second after the epoch, new Date(1000).
     */
    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    /**
     * False or null makes initIncrCursorItem throw for an existing row.
     */
    public Boolean getStatus() {
        return status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }

    public void setColumnLastIdName(String columnLastIdName) {
        this.columnLastIdName = columnLastIdName;
    }

    public void setMaxLimit(Integer maxLimit) {
        this.maxLimit = maxLimit;
    }

    public void setColumnLastModifyTimeName(String columnLastModifyTimeName) {
        this.columnLastModifyTimeName = columnLastModifyTimeName;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
