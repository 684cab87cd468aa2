/*
 * Pages through rows changed within a time window and keeps its progress as a checkpoint row in a
 * metadata table, so a later run resumes where this one stopped. execute reads the checkpoint for
 * one key, inserting it from the initial value if absent. It then calls the caller's page query
 * with the current start time, the fixed end time and a last id, hands each page to the consumer,
 * and advances the checkpoint through updateMetaInfo. All metadata reads and writes go through the
 * DML service the subclass supplies, using the data source, database and table named in
 * IncrMetaInfo.
 */
package com.zaldera.component.dbmybatis.dml.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.zaldera.component.dbmybatis.dml.model.DmlInsertRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlUpdateRequest;
import com.zaldera.component.dto.field.FieldUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

public abstract class AbstractIncrService {

    protected Log log = LogFactory.get(AbstractIncrService.class);


    /**
     * Supplies the service used for every checkpoint query, insert and update, so it must return a
     * non-null instance before execute runs.
     */
    public abstract AbstractDmlService getDmlService();

    /**
     * Only the last element of each page is read to advance the cursor, so the page query must
     * return rows ordered by modify time and then by id.
     */
    public <T> void execute(IncrMetaInfo incrMetaInfo,
                            Date endTime,
                            ListQueryFunction<Date, Date, Long, T> listQueryFunction,
                            Consumer<List<T>> listConsumer,
                            FieldUtil.IGetter<? super T, Long> lastIdGetter,
                            FieldUtil.IGetter<? super T, Date> lastModifyTimeGetter) {

        List<Map<String, Object>> metaMapList = getMetaMapList(incrMetaInfo);

        // Two rows for the same key are rejected instead of picking one.
        if (CollUtil.isNotEmpty(metaMapList) && metaMapList.size() > 1) {
            throw new RuntimeException("最多应该有一条数据，却发现了多条数据");
        }

        // On the first run for this key, the initial value is inserted and read back, so the start
        // time always comes from the table.
        if (CollUtil.isEmpty(metaMapList)) {
            initMetaInfo(incrMetaInfo);
            metaMapList = getMetaMapList(incrMetaInfo);
        }

        Assert.isTrue(CollUtil.isNotEmpty(metaMapList) && metaMapList.size() == 1, "无效的增量元信息数据");

        final Map<String, Object> metaMap = metaMapList.get(0);
        // The stored value is parsed as a date-time, so incrInitValue must use the same format
        // that formatDateTime writes back.
        Date startTime = DateUtil.parseDateTime(MapUtil.getStr(metaMap, incrMetaInfo.incrValueColumnName));

        final TimeInterval timer = DateUtil.timer();
        final String formatEndTime = DateUtil.formatDateTime(endTime);
        log.info("[IncrUpdateService#execute]: 增量同步开始, metaInfo: {}, endTime: {}",
                incrMetaInfo,
                formatEndTime);

        // Zero means there is no id cursor; lastId becomes nonzero only while paging through rows
        // that share startTime.
        long lastId = 0L;
        final LongAdder counter = new LongAdder();
        try {
            List<T> entityList;
            do {
                // Once the cursor passes endTime, the method returns without writing endTime to
                // the checkpoint, though the finally block still logs.
                if (startTime.after(endTime)) {
                    return;
                }

                log.debug("[IncrUpdateService#execute]: 局部同步开始 incrKey:{}, startTime:{}, endTime:{}, lastId:{}",
                        incrMetaInfo.incrKey,
                        DateUtil.formatDateTime(startTime),
                        formatEndTime,
                        lastId
                );

                entityList = listQueryFunction.apply(startTime, endTime, lastId);
                // An empty page means the window is drained, so the checkpoint jumps to endTime
                // and the next run starts there.
                if (CollUtil.isEmpty(entityList)) {
                    updateMetaInfo(incrMetaInfo, formatEndTime);
                    break;
                }

                // The page is consumed before the checkpoint moves, so if the consumer throws, the
                // stored time keeps its previous value and the page is fetched again on the next
                // run.
                listConsumer.accept(entityList);

                log.debug("[IncrUpdateService#execute]: 局部同步结束 incrKey:{}, listSize:{}, startTime:{}, endTime:{}, lastId:{}",
                        incrMetaInfo.incrKey,
                        entityList.size(),
                        DateUtil.formatDateTime(startTime),
                        formatEndTime,
                        lastId
                );

                counter.add(entityList.size());


                // For example, with startTime 10:00 and a last row at 10:05, lastId becomes 0, the
                // checkpoint becomes 10:05 and the next query starts from 10:05. A last row still
                // at 10:00 keeps the checkpoint and continues from that row's id.
                final T lastEntity = entityList.get(entityList.size() - 1);
                final Date lastModifyTime = Objects.requireNonNull(FieldUtil.get(lastModifyTimeGetter, lastEntity), "无效的 lastModifyTime");
                // Only a changed time is persisted; paging within one timestamp relies on the
                // in-memory lastId alone, which is lost if the run stops.
                if (!Objects.equals(lastModifyTime, startTime)) {
                    lastId = 0L;
                    updateMetaInfo(incrMetaInfo, DateUtil.formatDateTime(lastModifyTime));
                } else {
                    // 如果相同，说明有很多数据在同一时间产生的，按 lastId 继续分页获取。
                    lastId = FieldUtil.get(lastIdGetter, lastEntity);
                }

                startTime = lastModifyTime;
            } while (CollUtil.isNotEmpty(entityList));
        } finally {
            // This runs on normal end, early return and exception, reporting the rows handed to
            // the consumer and the elapsed milliseconds.
            log.info("[IncrUpdateService#execute]: 增量同步结束, metaInfo: {}, endTime: {}, size: {}, consume: {}ms",
                    incrMetaInfo,
                    formatEndTime,
                    counter.longValue(),
                    timer.intervalMs()
            );
        }
    }

    /**
     * Sets incrValueColumnName to the given formatted time on the row whose incrKeyColumnName
     * equals incrKey.
     */
    protected void updateMetaInfo(IncrMetaInfo incrMetaInfo, final String formatEndTime) {
        final DmlUpdateRequest dmlUpdateRequest = new DmlUpdateRequest();
        dmlUpdateRequest.setDbName(incrMetaInfo.dbName);
        dmlUpdateRequest.setTableName(incrMetaInfo.tableName);
        dmlUpdateRequest.setData(new LinkedHashMap<String, Object>() {{
            this.put(incrMetaInfo.incrValueColumnName, formatEndTime);
        }});
        dmlUpdateRequest.setWhereMap(new HashMap<String, String>() {{
            this.put(incrMetaInfo.incrKeyColumnName, incrMetaInfo.incrKey);
        }});
        getDmlService().update(incrMetaInfo.ds, dmlUpdateRequest);
    }

    /**
     * Selects checkpoint rows by key; execute accepts only zero or one.
     */
    protected List<Map<String, Object>> getMetaMapList(IncrMetaInfo incrMetaInfo) {
        final DmlQueryRequest queryRequest = new DmlQueryRequest();
        queryRequest.setDbName(incrMetaInfo.dbName);
        queryRequest.setTableName(incrMetaInfo.tableName);
        queryRequest.setWhereMap(new HashMap<String, String>() {{
            this.put(incrMetaInfo.incrKeyColumnName, incrMetaInfo.incrKey);
        }});

        return getDmlService().query(incrMetaInfo.ds, queryRequest);
    }

    /**
     * Inserts the key and incrInitValue as the starting checkpoint, passing columnList along with
     * the insert.
     */
    protected void initMetaInfo(IncrMetaInfo incrMetaInfo) {
        final DmlInsertRequest request = new DmlInsertRequest();
        request.setDbName(incrMetaInfo.dbName);
        request.setTableName(incrMetaInfo.tableName);
        request.setColumnList(incrMetaInfo.columnList);
        LinkedHashMap<String, Object> dataMap = new LinkedHashMap<String, Object>() {{
            this.put(incrMetaInfo.incrKeyColumnName, incrMetaInfo.incrKey);
            this.put(incrMetaInfo.incrValueColumnName, incrMetaInfo.incrInitValue);
        }};
        request.setData(dataMap);
        getDmlService().insert(incrMetaInfo.ds, request);
    }

    /**
     * Immutable location of one checkpoint; every field except ds is checked for blank or empty in
     * the constructor, so bad settings fail before any query.
     */
    public static class IncrMetaInfo {
        final String ds;
        final String dbName;
        final String tableName;
        final String incrKeyColumnName;
        final String incrValueColumnName;
        final String incrKey;
        final String incrInitValue;
        final List<String> columnList;


        public IncrMetaInfo(String ds,
                            String dbName,
                            String tableName,
                            String incrKeyColumnName,
                            String incrValueColumnName,
                            String incrKey,
                            String incrInitValue,
                            List<String> columnList) {
            this.ds = ds;
            this.dbName = Assert.notBlank(dbName, "dbName不可为空");
            this.tableName = Assert.notBlank(tableName, "tableName不可为空");
            this.incrKeyColumnName = Assert.notBlank(incrKeyColumnName, "incrKeyColumnName不可为空");
            this.incrValueColumnName = Assert.notBlank(incrValueColumnName, "incrValueColumnName不可为空");
            this.incrKey = Assert.notBlank(incrKey, "incrKey不可为空");
            this.incrInitValue = Assert.notBlank(incrInitValue, "incrInitValue不可为空");
            this.columnList = Assert.notEmpty(columnList, "columnList不可为空");
        }

        @Override
        public String toString() {
            // Used in log lines; for example, database sync, table incr_meta, key column incr_key
            // and key order give "sync.incr_meta-incr_key (order)".
            return dbName.concat(".").concat(tableName).concat("-").concat(incrKeyColumnName).concat(" (").concat(incrKey).concat(")");
        }
    }

    /**
     * Three-argument function that returns a list; execute passes the start time, the end time and
     * the last id, and expects one page of rows back.
     */
    @FunctionalInterface
    public interface ListQueryFunction<T1, T2, T3, R> {
        List<R> apply(T1 t1, T2 t2, T3 t3);
    }

}
