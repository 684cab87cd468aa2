/*
 * Stores incremental-sync cursors as rows of a configurable table and reads them back, going
 * through DynamicDmlApiService for each query and write. Rows are looked up by name, db_name and
 * table_name; lookup returns null when none exists and throws when several do. initIncrCursorItem
 * creates a row with defaults on first use, while updateIncrCursorItem changes only the position
 * of an existing row. Both write through insertOrUpdateIncrCursorItem, which sends the whole row
 * as one insert-or-update request.
 */
package com.zaldera.component.dbmybatis.incr;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.BooleanUtil;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.dbmybatis.dml.DmlDataConvertor;
import com.zaldera.component.dbmybatis.dml.DynamicDmlApiService;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchInsertOrUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class IncrCursorItemServiceImpl implements IncrCursorItemService {
    /**
     * Passed both as the inserted columns and as the duplicate-column list, and used to pick the
     * item's values when it is converted to row data.
     */
    private static final List<String> incrCursorColumnList = Arrays.asList(
            "id",
            "name",
            "ds",
            "db_name",
            "table_name",
            "column_names",
            "column_last_id_name",
            "column_last_modify_time_name",
            "max_limit",
            "last_id",
            "last_modify_time",
            "status",
            "create_time",
            "update_time"
    );
    /**
     * Supplies the data source, database and table where cursor rows live.
     */
    private final IncrCursorProperties incrCursorProperties;
    private final DynamicDmlApiService dynamicDmlApiService;

    public IncrCursorItemServiceImpl(IncrCursorProperties incrCursorProperties, DynamicDmlApiService dynamicDmlApiService) {
        this.incrCursorProperties = incrCursorProperties;
        this.dynamicDmlApiService = dynamicDmlApiService;
    }

    /**
     * The fresh item is used only when no row exists; an existing row is returned as stored.
     */
    @Override
    public IncrCursorItem initIncrCursorItem(IncrCursorItemKey incrCursorItemKey) {
        IncrCursorItem incrCursorItem = new IncrCursorItem();
        incrCursorItem.init(incrCursorItemKey.getName(), incrCursorItemKey.getDbName(), incrCursorItemKey.getTableName());
        incrCursorItem.setUpdateTime(new Date());
        // 1. 按 name, dbName, tableName 查询已有的配置信息
        IncrCursorItem dbIncrCursorItem = this.getIncrCursorItem(incrCursorItemKey);

        // 2. 没有则初始化新的游标项
        if (Objects.isNull(dbIncrCursorItem)) {
            // 2.1 设置 ds
            incrCursorItem.setDs(null);
            // 2.2 设置 lastId
            incrCursorItem.setLastId(0L);
            // 2.3 设置 lastModifyTime
            incrCursorItem.setLastModifyTime(new Date(1000));
            // 2.4 设置 columnNames
            String columnNames = getColumnNames(incrCursorItem.getDs(), incrCursorItemKey);
            incrCursorItem.setColumnNames(columnNames);
            // 2.5 设置 maxLimit
            incrCursorItem.setMaxLimit(200);
            // 2.6 设置状态，即是否启用
            incrCursorItem.setStatus(true);
            // 2.7 设置 createTime
            incrCursorItem.setCreateTime(new Date());
            // 2.8 设置 updatedDate
            incrCursorItem.setUpdateTime(new Date());
            // Defaults set above: lastId 0, lastModifyTime one second after the epoch, page size
            // 200, enabled; the row is written and the same object returned.
            return this.insertOrUpdateIncrCursorItem(incrCursorItem);
        }

        // 3. 如果有配置信息, 查看是否还有效
        Assert.isTrue(BooleanUtil.isTrue(dbIncrCursorItem.getStatus()), "此游标项已禁用, key:" + JSON.toJSONString(incrCursorItemKey));
        // Reached only when the stored status is true; false or null makes the assert above throw
        // IllegalArgumentException with the key as JSON.
        return dbIncrCursorItem;
    }

    /**
     * Reads column_name for the key's schema and table and joins the values with commas, e.g. id,
     * name, update_time gives id,name,update_time; no rows give an empty string, and the order is
     * whatever the query returns.
     */
    private String getColumnNames(String incrCursorItemDs, IncrCursorItemKey incrCursorItemKey) {
        DmlQueryRequest request = new DmlQueryRequest();
        request.setColumnList(Collections.singletonList("column_name"));
        request.setDbName("information_schema");
        request.setTableName("columns");
        // The anonymous LinkedHashMap keeps the two conditions in insertion order.
        request.setWhereMap(new LinkedHashMap<String, Object>() {{
            put("table_schema", incrCursorItemKey.getDbName());
            put("table_name", incrCursorItemKey.getTableName());
        }});
        List<Map<String, Object>> mapList = dynamicDmlApiService.query(incrCursorItemDs, request);
        return mapList.stream().map(it -> MapUtil.getStr(it, "column_name")).collect(Collectors.joining(","));
    }

    /**
     * Stamps updateTime, then writes the row to the configured data source, database and table;
     * the passed item is returned as is.
     */
    @Override
    public IncrCursorItem insertOrUpdateIncrCursorItem(IncrCursorItem incrCursorItem) {
        incrCursorItem.setUpdateTime(new Date());
        dynamicDmlApiService.batchInsertOrUpdate(incrCursorProperties.getDs(), getDmlBatchInsertOrUpdateRequest(incrCursorItem));
        Assert.notNull(incrCursorItem, "当前 incrCursorItem 初始化异常：" + JSON.toJSONString(incrCursorItem));
        return incrCursorItem;
    }

    /**
     * Rereads the stored row so only lastId and lastModifyTime change and the other columns keep
     * their stored values; returns null and writes nothing when no row matches.
     */
    @Override
    public IncrCursorItem updateIncrCursorItem(IncrCursorItemKey incrCursorItemKey, Long lastId, Date lastModifyTime) {
        IncrCursorItem item = this.getIncrCursorItem(incrCursorItemKey);
        if (Objects.isNull(item)) {
            return null;
        }
        item.setLastId(lastId);
        item.setLastModifyTime(lastModifyTime);
        return this.insertOrUpdateIncrCursorItem(item);
    }

    private DmlBatchInsertOrUpdateRequest getDmlBatchInsertOrUpdateRequest(IncrCursorItem incrCursorItem) {
        DmlBatchInsertOrUpdateRequest request = new DmlBatchInsertOrUpdateRequest();
        request.setDbName(incrCursorProperties.getDbName());
        request.setTableName(incrCursorProperties.getTableName());
        request.setDuplicateColumnList(incrCursorColumnList);
        request.setColumnList(incrCursorColumnList);
        request.setDataList(DmlDataConvertor.dataList(Collections.singletonList(incrCursorItem), IncrCursorItem.class, incrCursorColumnList));
        return request;
    }

    /**
     * Matches on name, db_name and table_name: more than one row throws IllegalArgumentException
     * with uniqKey, none returns null, and one is converted to an IncrCursorItem.
     */
    @Override
    public IncrCursorItem getIncrCursorItem(IncrCursorItemKey incrCursorItemKey) {
        DmlQueryRequest queryRequest = new DmlQueryRequest();
        queryRequest.setDbName(incrCursorProperties.getDbName());
        queryRequest.setTableName(incrCursorProperties.getTableName());
        queryRequest.setWhereMap(new LinkedHashMap<String, Object>() {{
            put("name", incrCursorItemKey.getName());
            put("db_name", incrCursorItemKey.getDbName());
            put("table_name", incrCursorItemKey.getTableName());
        }});
        List<Map<String, Object>> mapList = dynamicDmlApiService.query(incrCursorProperties.getDs(), queryRequest);
        if (CollUtil.size(mapList) > 1) {
            throw new IllegalArgumentException("无效的配置，查到多条记录：" + incrCursorItemKey.uniqKey());
        }

        if (CollUtil.isEmpty(mapList)) {
            return null;
        }
        return BeanUtil.toBean(mapList.get(0), IncrCursorItem.class);
    }

    /**
     * Both column names must equal an entry of columnNames split on commas, with no trimming: for
     * columnNames "id, update_time" the entry is " update_time", so update_time fails.
     */
    @Override
    public void checkIncrCursorItem(IncrCursorItem incrCursorItem) {
        Assert.notNull(incrCursorItem, "incrCursorItem 不可为空");
        Assert.notBlank(incrCursorItem.getName(), "name 不可为空");
        Assert.notBlank(incrCursorItem.getDbName(), "dbName 不可为空");
        Assert.notBlank(incrCursorItem.getTableName(), "tableName 不可为空");
        Assert.notBlank(incrCursorItem.getColumnLastIdName(), "columnLastIdName 不可为空");
        Assert.notBlank(incrCursorItem.getColumnLastModifyTimeName(), "columnLastModifyTime 不可为空");

        String columnNames = incrCursorItem.getColumnNames();
        // A null columnNames throws NullPointerException here, since the asserts above do not
        // cover it.
        List<String> columnNameList = Arrays.stream(columnNames.split(",")).collect(Collectors.toList());

        String columnLastIdName = incrCursorItem.getColumnLastIdName();
        String columnLastModifyTimeName = incrCursorItem.getColumnLastModifyTimeName();

        Assert.isTrue(columnNameList.contains(columnLastIdName),
                "columnNames({}) 没有指定的 columnLastIdName({})，请检查配置", columnNames, columnLastIdName);
        Assert.isTrue(columnNameList.contains(columnLastModifyTimeName),
                "columnNames({}) 没有指定的 columnLastModifyTimeName({})，请检查配置", columnNames, columnLastModifyTimeName);
    }
}
