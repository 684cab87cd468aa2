/*
 * Base of every dml request model; each one takes its database and table names from here, and the
 * mapper uses them as names, not as bound values.
 */
package com.zaldera.component.dbmybatis.dml.model;

/**
 * 动态 DML 请求：库名和表名
 */
public class DmlRequest {

    /**
     * 库名
     */
    private String dbName;

    /**
     * 表名
     */
    private String tableName;

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
