/*
 * Runs the generic incremental loop over rows returned as column-name maps, with the query built
 * from a cursor item's settings. incrUpdate builds the key, a paged query, the consumer and
 * extractors for the id and time columns, then hands them to AbstractIncrUpdater.incrUpdate.
 */
package com.zaldera.component.dbmybatis.incr;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.dbmybatis.dml.DynamicDmlApiService;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdAndLastModifyTimeRequest;
import com.zaldera.component.dto.ConvertUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapIncrUpdater extends AbstractIncrUpdater {
    private static final Logger logger = LoggerFactory.getLogger(MapIncrUpdater.class);
    protected final DynamicDmlApiService dynamicDmlApiService;

    /**
     * Only logs each page as JSON; a subclass can override it to act on the rows.
     */
    protected BiConsumer<IncrCursorItem, List<Map<String, Object>>> getMapListConsumer() {
        return (cursorItem, entityList) -> {
            logger.info("[AbstractIncrUpdater#processIncrData]: ==> {}", JSON.toJSONString(entityList));
        };
    }

    public MapIncrUpdater(IncrCursorItemService incrCursorItemService, DynamicDmlApiService dynamicDmlApiService) {
        super(incrCursorItemService);
        this.dynamicDmlApiService = dynamicDmlApiService;
    }

    /**
     * Query settings come from the passed item, while the starting position is read from the
     * stored row for its key. A row without the id value throws NullPointerException naming the
     * column and uniqKey; the time is read as a string and parsed with DateUtil.parse.
     */
    public void incrUpdate(IncrCursorItem incrCursorItem, Date targetTime) {
        String columnLastIdName = incrCursorItem.getColumnLastIdName();
        String columnLastModifyTimeName = incrCursorItem.getColumnLastModifyTimeName();
        IncrCursorItemKey incrCursorItemKey = ConvertUtils.convert(incrCursorItem, IncrCursorItemKey.class);
        this.incrUpdate(
                incrCursorItemKey,
                targetTime,
                getListQueryFunction(incrCursorItem),
                getMapListConsumer(),
                (map) -> Objects.requireNonNull(MapUtil.getLong(map, columnLastIdName), columnLastIdName + " 不可为空, cursorKey:" + incrCursorItem.uniqKey()),
                (map) -> Objects.requireNonNull(DateUtil.parse(MapUtil.getStr(map, columnLastModifyTimeName)), columnLastModifyTimeName + " 不可为空, cursorKey:" + incrCursorItem.uniqKey())
        );
    }

    /**
     * Builds a fresh request on each call: columns from columnNames split on commas, page size
     * maxLimit, the current position, the end time and both cursor column names, queried through
     * the item's ds.
     */
    protected ListQueryFunction<Date, Date, Long, Map<String, Object>> getListQueryFunction(IncrCursorItem incrCursorItem) {
        return (startTime, endTime, lastId) -> {
            DmlQueryListByLastIdAndLastModifyTimeRequest request = new DmlQueryListByLastIdAndLastModifyTimeRequest();
            request.setDbName(incrCursorItem.getDbName());
            request.setTableName(incrCursorItem.getTableName());
            request.setColumnList(Arrays.stream(incrCursorItem.getColumnNames().split(",")).collect(Collectors.toList()));
            request.setLastId(lastId);
            request.setLimit(incrCursorItem.getMaxLimit());
            request.setStartTime(startTime);
            request.setEndTime(endTime);
            request.setColumnLastIdName(incrCursorItem.getColumnLastIdName());
            request.setColumnLastModifyTimeName(incrCursorItem.getColumnLastModifyTimeName());
            return dynamicDmlApiService.queryListByLastIdAndLastModifyTime(incrCursorItem.getDs(), request);
        };
    }

}
