package com.zaldera.component.dbmybatis.incr;

import java.util.Date;

public interface IncrCursorItemService {
    /**
     * 初始化并获取可用的 IncrCursorItem
     */
    IncrCursorItem initIncrCursorItem(IncrCursorItemKey incrCursorItemKey);

    /**
     * 插入或更新 incrCursorItem, 作为 incrCursorItemService.initIncrCursorItem 的一部分
     */
    IncrCursorItem insertOrUpdateIncrCursorItem(IncrCursorItem incrCursorItem);

    /**
     * 更新指定 item 的 lastId 和 lastModifyTime
     */
    IncrCursorItem updateIncrCursorItem(IncrCursorItemKey incrCursorItemKey, Long lastId, Date lastModifyTime);

    /**
     * 获取 incrCursorItem 配置
     */
    IncrCursorItem getIncrCursorItem(IncrCursorItemKey incrCursorItemKey);

    /**
     * Throws if a key field or an id/time column name is blank, or if either name is missing from
     * columnNames.
     */
    void checkIncrCursorItem(IncrCursorItem incrCursorItem);
}
