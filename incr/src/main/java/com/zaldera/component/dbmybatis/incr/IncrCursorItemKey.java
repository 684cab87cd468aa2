/*
 * Identifies a cursor row by name, dbName and tableName, the three values the service uses as its
 * lookup condition.
 */
package com.zaldera.component.dbmybatis.incr;

import java.util.Objects;

public class IncrCursorItemKey {
    private String name;
    private String dbName;
    private String tableName;

    /**
     * Throws NullPointerException for any null argument.
     */
    public void init(String name, String dbName, String tableName) {
        this.name = Objects.requireNonNull(name, "name 不可为空");
        this.dbName = Objects.requireNonNull(dbName, "dbName 不可为空");
        this.tableName = Objects.requireNonNull(tableName, "tableName 不可为空");
    }

    /**
     * Same format as IncrCursorItem.uniqKey, e.g. _order_shop_t_order; a null part makes concat
     * throw NullPointerException.
     */
    public String uniqKey() {
        return "".concat("_").concat(this.name).concat("_").concat(this.dbName).concat("_").concat(this.tableName);
    }

    public String getName() {
        return name;
    }

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
