/*
 * Binds component.incrcursor settings for where cursor rows are stored: database demo, table
 * incr_cursor and data source master unless overridden.
 */
package com.zaldera.component.dbmybatis.incr;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * ignoreInvalidFields skips values that fail to bind instead of failing startup.
 */
@ConfigurationProperties(prefix = "component.incrcursor", ignoreInvalidFields = true)
public class IncrCursorProperties {
    /**
     * 增量游标点所在的库名
     */
    private String dbName = "demo";
    /**
     * 增量游标点所在的库名所在的表名
     */
    private String tableName = "incr_cursor";
    /**
     * 增量游标点所在的数据源名
     */
    private String ds = "master";

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDs() {
        return ds;
    }
}
