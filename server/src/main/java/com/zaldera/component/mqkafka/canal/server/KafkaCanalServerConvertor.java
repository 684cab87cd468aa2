/*
 * Flattens canal entries into RowItem models, producing one item per changed row. The list
 * overload maps each entry, drops the entries that give null and concatenates the rest. An entry
 * gives null when it is not row data, when its store value fails to parse, or when it is a QUERY
 * event or DDL. The header and RowChange overload copies the header metadata into every row and
 * builds the before and after column lists through convertToColumnItemList.
 */
package com.zaldera.component.mqkafka.canal.server;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;

import com.alibaba.otter.canal.protocol.CanalEntry.Column;
import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.CanalEntry.RowChange;
import com.alibaba.otter.canal.protocol.CanalEntry.RowData;
import com.zaldera.component.mqkafka.canal.common.model.ColumnItem;
import com.zaldera.component.mqkafka.canal.common.model.RowItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts canal entries into row items.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class KafkaCanalServerConvertor {
    private static final Logger log = LoggerFactory.getLogger(KafkaCanalServerConvertor.class);

    // A null or empty input returns ListUtil.empty(). Otherwise the result can still be empty, for
    // example when every entry is DDL.
    public static List<RowItem> convertToRowItemList(List<Entry> entryList) {
        if (CollUtil.isEmpty(entryList)) {
            return ListUtil.empty();
        }
        return entryList.stream()
                .map(KafkaCanalServerConvertor::convertToRowItemList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    // Skipped entries return null rather than an empty list; the list overload relies on its
    // nonNull filter to drop them.
    public static List<RowItem> convertToRowItemList(Entry entry) {
        if (entry.getEntryType() != EntryType.ROWDATA) {
            return null;
        }
        RowChange rowChange = null;
        // A parse failure is logged with the whole entry and leaves rowChange null, so the entry
        // is skipped instead of aborting the batch.
        try {
            rowChange = RowChange.parseFrom(entry.getStoreValue());
        } catch (Exception e) {
            log.warn("[MessageConvertor] parse entry store value has an error , data:" + entry.toString(), e);
        }
        if (Objects.isNull(rowChange)) {
            return null;
        }

        EventType eventType = rowChange.getEventType();
        // Only row-level DML reaches conversion. Statements reported as QUERY, and any change
        // flagged as DDL, are logged at debug level and dropped.
        if (eventType != EventType.QUERY && !rowChange.getIsDdl()) {
            return convertToRowItemList(entry.getHeader(), rowChange);
        } else {
            log.debug("[MessageConvertor] isDdl : " + rowChange.getIsDdl() + " ,  sql ----> " + rowChange.getSql());
            return null;
        }
    }

    // Each RowData becomes one RowItem, and all items from one entry share the same schema, table,
    // event type and execute time. The event type is taken from the header, not from rowChange.
    public static List<RowItem> convertToRowItemList(Header header, RowChange rowChange) {
        List<RowItem> rowItemList = new ArrayList<>();
        for (RowData rowData : rowChange.getRowDatasList()) {
            RowItem rowItemModel = new RowItem();
            rowItemModel.setSchemaName(header.getSchemaName());
            rowItemModel.setTableName(header.getTableName());
            rowItemModel.setEventType(header.getEventType().name());
            rowItemModel.setExecuteTime(header.getExecuteTime());
            // Stamped at conversion time, not read from the log, so rows of one entry can differ
            // by a few milliseconds.
            rowItemModel.setTriggerTime(System.currentTimeMillis());

            // A side that has no columns becomes an empty list, never null, because
            // convertToColumnItemList always returns a new list.
            rowItemModel.setBeforeColumnItemList(convertToColumnItemList(rowData.getBeforeColumnsList()));
            rowItemModel.setAfterColumnItemList(convertToColumnItemList(rowData.getAfterColumnsList()));

            // A LinkedHashMap keeps the insertion order, so a serialized extraParam lists gtid,
            // logfileOffset, serverId and version in that order.
            Map<String, Object> extraParam = new LinkedHashMap<>();
            extraParam.put("gtid", header.getGtid());
            extraParam.put("logfileOffset", header.getLogfileOffset());
            extraParam.put("serverId", header.getServerId());
            extraParam.put("version", header.getVersion());
            rowItemModel.setExtraParam(extraParam);

            rowItemList.add(rowItemModel);
        }
        return rowItemList;
    }

    // Copies each canal Column into a ColumnItem in input order. A null or empty input still
    // returns a fresh mutable list.
    public static List<ColumnItem> convertToColumnItemList(List<Column> columnsList) {
        List<ColumnItem> columnItemList = new ArrayList<>();
        if (CollUtil.isEmpty(columnsList)) {
            return columnItemList;
        }
        for (Column column : columnsList) {
            ColumnItem columnItem = new ColumnItem();
            columnItem.setIndex(column.getIndex());
            columnItem.setName(column.getName());
            columnItem.setValue(column.getValue());
            columnItem.setSqlType(column.getSqlType());
            columnItem.setMysqlType(column.getMysqlType());
            columnItem.setIsKey(column.getIsKey());
            columnItem.setIsNull(column.getIsNull());
            // The canal getter is getUpdated; it fills the isUpdated field.
            columnItem.setIsUpdated(column.getUpdated());
            columnItemList.add(columnItem);
        }
        return columnItemList;
    }


}
