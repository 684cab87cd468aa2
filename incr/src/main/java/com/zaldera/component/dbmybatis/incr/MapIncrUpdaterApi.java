/*
 * Runs incremental updates driven by request parameter maps. It resolves a cursor item by name,
 * database and table, optionally rewinds its start time, then hands it to a MapIncrUpdater
 * together with the current time. That updater is built once after injection. Each batch of row
 * maps it produces goes to every consumer registered in MapIncrUpdaterConsumerManager under the
 * cursor's unique key. Two further operations create a cursor, or insert or update one from a
 * request body, and every operation writes its result into RESPONSE_BODY of the same map it
 * returns.
 */
package com.zaldera.component.dbmybatis.incr;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.util.StrUtil;

import com.zaldera.component.api.Api;
import com.zaldera.component.dbmybatis.dml.DynamicDmlApiService;

import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MapIncrUpdaterApi implements Api {
    private static final Logger log = LoggerFactory.getLogger(MapIncrUpdaterApi.class);
    @Autowired
    private IncrCursorItemService incrCursorItemService;
    @Autowired
    private DynamicDmlApiService dynamicDmlApiService;
    @Autowired
    private MapIncrUpdaterConsumerManager mapIncrUpdaterConsumerManager;

    /**
     * Null until init runs, and incrUpdate depends on it being set.
     */
    private MapIncrUpdater mapIncrUpdater;

    @PostConstruct
    public void init() {
        // The consumer list is fetched again for every batch, so consumers added or removed after
        // startup take effect on the next batch; with none registered, nothing receives the batch.
        mapIncrUpdater = new MapIncrUpdater(incrCursorItemService, dynamicDmlApiService) {
            @Override
            protected BiConsumer<IncrCursorItem, List<Map<String, Object>>> getMapListConsumer() {
                return (cursorItem, entityList) -> mapIncrUpdaterConsumerManager.getConsumerList(cursorItem.uniqKey())
                        .forEach(it -> it.accept(cursorItem, entityList));
            }
        };
    }

    @ApiOperation(value = "[数据-增量更新-incrUpdate] 增量更新数据", notes = "0 */5 * * * ?")
    public Map<String, Object> incrUpdate(Map<String, Object> parameterMap) {
        TimeInterval timer = DateUtil.timer();
        IncrCursorItem incrCursorItem = initIncrCursorItem(parameterMap);
        mapIncrUpdater.incrUpdate(incrCursorItem, new Date());
        // The response body is only the elapsed time as text; for example, a 120 ms run gives
        // 本次耗时120ms.
        parameterMap.put(RESPONSE_BODY, "本次耗时" + timer.intervalMs() + "ms");
        return parameterMap;
    }


    private IncrCursorItem initIncrCursorItem(Map<String, Object> parameterMap) {
        String name = requestParamValueByParameterMap(parameterMap, "name", String.class);
        String dbName = requestParamValueByParameterMap(parameterMap, "dbName", String.class);
        String tableName = requestParamValueByParameterMap(parameterMap, "tableName", String.class);

        IncrCursorItemKey incrCursorItemKey = new IncrCursorItemKey();
        incrCursorItemKey.init(name, dbName, tableName);
        IncrCursorItem incrCursorItem = incrCursorItemService.getIncrCursorItem(incrCursorItemKey);

        // 传入 resetLastUpdateTime 时，重置游标的开始时间
        String resetLastUpdateTime = requestParamValueByParameterMap(parameterMap, "resetLastUpdateTime", String.class);
        // A blank or absent value leaves the stored cursor as it is. Otherwise the value is parsed
        // in yyyy-MM-dd HH:mm:ss form and the cursor is rewritten with 0L and that time before the
        // update runs, and the rewritten item replaces the one looked up above.
        if (StrUtil.isNotBlank(resetLastUpdateTime)) {

            incrCursorItem = incrCursorItemService.updateIncrCursorItem(incrCursorItemKey,
                    0L,
                    DateUtil.parseDateTime(resetLastUpdateTime));
            // A null result from the rewrite aborts the request with a NullPointerException naming
            // the three key parts.
            Objects.requireNonNull(incrCursorItem, "支持重置开始时间异常，key:" + name + "/" + dbName + "/" + tableName);
        }
        return incrCursorItem;
    }

    @ApiOperation("[数据-增量更新-initIncrUpdateCursor] 初始化游标")
    public Map<String, Object> initIncrUpdateCursor(Map<String, Object> parameterMap) {
        String name = requestParamValueByParameterMap(parameterMap, "name", String.class);
        String dbName = requestParamValueByParameterMap(parameterMap, "dbName", String.class);
        String tableName = requestParamValueByParameterMap(parameterMap, "tableName", String.class);

        IncrCursorItemKey incrCursorItemKey = new IncrCursorItemKey();
        incrCursorItemKey.init(name, dbName, tableName);
        IncrCursorItem incrCursorItem = incrCursorItemService.initIncrCursorItem(incrCursorItemKey);
        parameterMap.put(RESPONSE_BODY, incrCursorItem);
        return parameterMap;
    }

    @ApiOperation("[数据-增量更新-insertOrUpdateIncrCursorItem] 插入或更新游标")
    public Map<String, Object> insertOrUpdateIncrCursorItem(Map<String, Object> parameterMap) {
        IncrCursorItem incrCursorItemRequest = requestBody(parameterMap, IncrCursorItem.class);
        incrCursorItemService.checkIncrCursorItem(incrCursorItemRequest);
        IncrCursorItem incrCursorItem = incrCursorItemService.insertOrUpdateIncrCursorItem(incrCursorItemRequest);
        parameterMap.put(RESPONSE_BODY, incrCursorItem);
        return parameterMap;
    }


}
