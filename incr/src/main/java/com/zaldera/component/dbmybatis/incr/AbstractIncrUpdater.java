/*
 * Pulls changed rows from a source one page at a time, hands each page to a caller's consumer, and
 * stores the position reached so the next run resumes there. incrUpdate loads or creates the
 * stored cursor through IncrCursorItemService. It then loops: query a page from (startTime,
 * lastId) up to targetTime, consume it, and move to the last row's time and id. The caller
 * supplies the query, the consumer and the extractors for id and time, since the row type is
 * generic. The pauseUpdate flag can be set from other threads; it is checked on entry and before
 * each page.
 */
package com.zaldera.component.dbmybatis.incr;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cn.hutool.core.date.DateUtil.formatDateTime;

public abstract class AbstractIncrUpdater {
    private static final Logger logger = LoggerFactory.getLogger(AbstractIncrUpdater.class);
    protected final IncrCursorItemService incrCursorItemService;

    public AbstractIncrUpdater(IncrCursorItemService incrCursorItemService) {
        this.incrCursorItemService = incrCursorItemService;
    }

    /**
     * 是否暂停更新数据, 默认不暂停
     */
    public volatile boolean pauseUpdate = false;

    public boolean isPauseUpdate() {
        return this.pauseUpdate;
    }

    /**
     * The flag is volatile, so a value set from another thread is seen at the next check: a
     * running incrUpdate saves its current position and returns before the next query.
     */
    public void setPauseUpdate(boolean pauseUpdate) {
        this.pauseUpdate = pauseUpdate;
    }

    /**
     * 增量更新。<br>
     * <ul>
     *     <li>当未查到数据, 将起始时间+1s和lastId=0进行重查</li>
     * </ul>
     *
     * @param incrCursorItemKey                                 游标项的唯一标识(name, dbName, tableName)
     * @param targetTime                                        目标时间, 一般用当前时间
     * @param listQueryFunction(startTime,   endTime, lastId)   list加载函数, 具体查询列表数据, 参数: 起始时间,结束时间,递增ID, 返回: 列表
     * @param listConsumer(incrCursorItem,   listData)          列表消费函数, 对拉取到的数据进行消费、更新
     * @param lastIdGetter(listData)                            lastID提取器, 从 list 元素中提取, 因为不知道泛型, 作为参数传入
     * @param lastModifyTimeGetter(listData)                    最后更新时间提取器, 从 list 元素中提取, 因为不知道泛型, 作为参数传入
     */

    @SuppressWarnings("SpellCheckingInspection")
    public <T> void incrUpdate(IncrCursorItemKey incrCursorItemKey,
                               Date targetTime,
                               ListQueryFunction<Date, Date, Long, T> listQueryFunction,
                               BiConsumer<IncrCursorItem, List<T>> listConsumer,
                               Function<? super T, Long> lastIdGetter,
                               Function<? super T, Date> lastModifyTimeGetter) {

        // 1. 如果暂停，则直接走人
        if (this.pauseUpdate) {
            // Returns before the cursor is loaded, so nothing is written.
            return;
        }

        // 2. 初始化并检查 incrCursor
        IncrCursorItem item = incrCursorItemService.initIncrCursorItem(incrCursorItemKey);
        // initIncrCursorItem creates the row on first use; the check throws
        // IllegalArgumentException unless the id and time column names appear in columnNames.
        incrCursorItemService.checkIncrCursorItem(item);

        logger.info("[IncrUpdateService#incrUpdate]: 增量同步开始, incrCursor: {}", JSON.toJSONString(item));

        // 3. 获取必要数据
        String keyName = JSON.toJSONString(incrCursorItemKey);
        // The stored (lastModifyTime, lastId) pair is the starting position; a missing value
        // throws NullPointerException before any query runs.
        Date startTime = Objects.requireNonNull(item.getLastModifyTime(), "lastModifyTime 不可为空, key:" + keyName);
        Long lastId = Objects.requireNonNull(item.getLastId(), "lastId 不可为空, key:" + keyName);
        LongAdder counter = new LongAdder();
        TimeInterval timer = DateUtil.timer();
        try {
            // 4. 循环处理, 多次读取
            do {

                // 4.1 暂停时保存游标后返回
                if (this.pauseUpdate) {
                    // Saves the position of the page not yet queried.
                    incrCursorItemService.updateIncrCursorItem(incrCursorItemKey, lastId, startTime);
                    return;
                }

                // 4.2 当超过目标时间，直接返回
                if (startTime.after(targetTime)) {
                    // Ends without writing the cursor; startTime can pass targetTime through the
                    // one-second step below.
                    return;
                }
                logger.debug("[IncrUpdateService#incrUpdate]: 局部同步开始 keyName:{},  startTime:{}, " +
                        "targetTime:{}, lastId:{}", keyName, formatDateTime(startTime), formatDateTime(targetTime), lastId);

                // 4.3 从数据库中(根据 lastId, lastModifyTime 条件)查询更新列表
                List<T> entityList = listQueryFunction.apply(startTime, targetTime, lastId);

                // 4.4. 当列表为空时，如果lastId非0，重置lastId从0开始，startTime加1S
                if (CollUtil.isEmpty(entityList)) {

                    // An empty page after a non-zero lastId means the rows at startTime are used
                    // up: startTime 10:00:05 with lastId 57 becomes 10:00:06 with lastId 0, and
                    // the query reruns without saving.
                    if (lastId > 0) {
                        startTime = DateUtil.date(startTime).offset(DateField.SECOND, 1);
                        lastId = 0L;
                        continue;
                    }

                    // 没有更多数据, 将游标推进到目标时间后返回
                    incrCursorItemService.updateIncrCursorItem(incrCursorItemKey, lastId, targetTime);
                    // Reached when a query from lastId 0 finds nothing; the cursor has just been
                    // written as lastId 0 and targetTime, where the next run starts.
                    return;
                }

                // 4.5. 更新本地id所对应的更新时间
                item.setLastId(lastId);
                // The consumer sees the position this page was queried from, not the one reached
                // after it.
                item.setLastModifyTime(startTime);

                // 4.6. 处理消费列表元素
                listConsumer.accept(item, entityList);
                counter.add(entityList.size());

                // 4.7. 更新本地 lastId, lastModifyTime
                logger.debug("[IncrUpdateService#incrUpdate]: 局部同步结束 keyName:{}, listSize:{}," +
                        " startTime:{}, targetTime:{}, lastId:{}", keyName, entityList.size(), formatDateTime(startTime), formatDateTime(targetTime), lastId);

                // The new position comes from the last row, so it is the furthest one only when
                // the page is ordered by modify time and then id.
                T firstEntity = entityList.get(0);
                Date firstModifyTime = lastModifyTimeGetter.apply(firstEntity);

                T lastEntity = entityList.get(entityList.size() - 1);
                Date lastModifyTime = lastModifyTimeGetter.apply(lastEntity);
                lastId = lastIdGetter.apply(lastEntity);
                startTime = lastModifyTime;

                // 首尾记录相同或更新时间相同时, 不写回游标, 直接进入下一轮
                if (Objects.equals(firstEntity, lastEntity) || Objects.equals(firstModifyTime, lastModifyTime)) {
                    // With a single row, or all rows sharing one modify time, the new position is
                    // kept in memory only and the next page is queried without a cursor write.
                    continue;
                }

                // 4.8 更新游标的时间与id
                incrCursorItemService.updateIncrCursorItem(incrCursorItemKey, lastId, lastModifyTime);

            } while (true);

        } finally {
            // Runs on every exit, including returns and exceptions, logging the rows consumed and
            // the elapsed milliseconds.
            logger.info("[IncrUpdateService#incrUpdate]: 增量同步结束, keyName: {}, targetTime: {}," +
                            "doNumber: {}, consume: {}ms",
                    keyName,
                    formatDateTime(targetTime),
                    counter.longValue(),
                    timer.intervalMs()
            );
        }
    }

    /**
     * @apiNote 列表（或分页）查询函数, 参数：开始时间, 结束时间, 上一次ID
     */
    @FunctionalInterface
    public interface ListQueryFunction<T1, T2, T3, R> {
        List<R> apply(T1 t1, T2 t2, T3 t3);
    }
}
