/*
 * Wraps a subclass-supplied DmlMapper so that every query, update, delete and insert is checked by
 * checkDmlRequest before any mapper call. Each public operation has an overload without a
 * data-source name that passes null, and all of them funnel through runInDs. Single and bulk
 * inserts are converted into a DmlBatchInsertOrUpdateRequest and handled by batchInsertOrUpdate.
 * That method splits rows into chunks, retries a failed chunk one row at a time, and reports
 * success and error counts in a map.
 */
package com.zaldera.component.dbmybatis.dml.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.dbmybatis.dml.mapper.DmlMapper;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchInsertOrUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchInsertRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlDeleteRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlInsertRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdAndLastModifyTimeRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdWithLimitRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlUpdateRequest;
import com.zaldera.component.dto.ConvertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractDmlService {
    /**
     * Chunk size used by batchInsertOrUpdate when the request gives no maxBatchSize.
     */
    public static final int SPLIT_SIZE = 100;
    /**
     * Keys under which batchInsertOrUpdate stores its totals in the returned map; insert reads the
     * success count back through KEY_SUCCESS_NUM.
     */
    public static final String KEY_SUCCESS_NUM = "successNum";
    public static final String KEY_ERROR_NUM = "errorNum";

    /**
     * Fetched anew for every mapper call, so a subclass decides which mapper instance serves each
     * operation.
     */
    public abstract DmlMapper getDmlMapper();

    /**
     * @param ds       数据源
     * @param request  DmlRequest请求
     * @param runnable 校验通过后执行的操作
     */
    public void runInDs(String ds, DmlRequest request, Runnable runnable) {
        // Validation runs first, so a bad request throws before the action can reach the mapper.
        checkDmlRequest(request);
        runnable.run();
    }

    public List<Map<String, Object>> query(DmlQueryRequest request) {
        return this.query(null, request);
    }

    public List<Map<String, Object>> query(String ds, DmlQueryRequest request) {
        // The lambda cannot reassign a local, so rows are copied into this list from inside the
        // action.
        List<Map<String, Object>> data = new ArrayList<>();
        runInDs(ds, request, () -> data.addAll(getDmlMapper().query(request)));
        return data;
    }

    public List<Map<String, Object>> queryListByLastIdWithLimit(DmlQueryListByLastIdWithLimitRequest request) {
        return this.queryListByLastIdWithLimit(null, request);
    }

    public List<Map<String, Object>> queryListByLastIdWithLimit(String ds, DmlQueryListByLastIdWithLimitRequest request) {
        List<Map<String, Object>> data = new ArrayList<>();
        runInDs(ds, request, () -> data.addAll(getDmlMapper().queryListByLastIdWithLimit(request)));
        return data;
    }

    public List<Map<String, Object>> queryListByLastIdAndLastModifyTime(DmlQueryListByLastIdAndLastModifyTimeRequest request) {
        return this.queryListByLastIdAndLastModifyTime(null, request);
    }

    public List<Map<String, Object>> queryListByLastIdAndLastModifyTime(String ds, DmlQueryListByLastIdAndLastModifyTimeRequest request) {
        List<Map<String, Object>> data = new ArrayList<>();
        runInDs(ds, request, () -> data.addAll(getDmlMapper().queryListByLastIdAndLastModifyTime(request)));
        return data;
    }

    public Integer update(DmlUpdateRequest request) {
        return this.update(null, request);
    }

    public Integer update(String ds, DmlUpdateRequest request) {
        // AtomicInteger serves as a mutable holder for the affected-row count returned from inside
        // the lambda.
        AtomicInteger number = new AtomicInteger(0);
        runInDs(ds, request, () -> number.addAndGet(getDmlMapper().update(request)));
        return number.get();
    }

    public Integer delete(DmlDeleteRequest request) {
        return this.delete(null, request);
    }

    public Integer delete(String ds, DmlDeleteRequest request) {
        AtomicInteger number = new AtomicInteger(0);
        runInDs(ds, request, () -> number.addAndGet(getDmlMapper().delete(request)));
        return number.get();
    }

    public Integer insert(DmlInsertRequest request) {
        return this.insert(null, request);
    }

    public Integer insert(String ds, DmlInsertRequest request) {
        // A single insert becomes a one-row batch, so it gets the same validation and per-row
        // error capture as bulk inserts.
        DmlBatchInsertOrUpdateRequest batchInsertOrUpdateRequest = ConvertUtils.convert(request, DmlBatchInsertOrUpdateRequest.class);
        batchInsertOrUpdateRequest.setDataList(Collections.singletonList(request.getData()));
        Map<String, Object> resultMap = batchInsertOrUpdate(ds, batchInsertOrUpdateRequest);
        // Falls back to 0 when the key is missing, which happens when batchInsertOrUpdate returns
        // early with an empty map.
        return MapUtil.getInt(resultMap, KEY_SUCCESS_NUM, 0);
    }

    public Map<String, Object> batchInsert(DmlBatchInsertRequest request) {
        return this.batchInsert(null, request);
    }

    public Map<String, Object> batchInsert(String ds, DmlBatchInsertRequest request) {
        DmlBatchInsertOrUpdateRequest batchInsertOrUpdateRequest = ConvertUtils.convert(request, DmlBatchInsertOrUpdateRequest.class);
        return batchInsertOrUpdate(ds, batchInsertOrUpdateRequest);
    }

    public Map<String, Object> batchInsertOrUpdate(DmlBatchInsertOrUpdateRequest request) {
        return this.batchInsertOrUpdate(null, request);
    }

    public Map<String, Object> batchInsertOrUpdate(String ds, DmlBatchInsertOrUpdateRequest request) {
        Map<String, Object> countMap = new LinkedHashMap<>();
        List<LinkedHashMap<String, Object>> dataList = request.getDataList();
        if (CollUtil.isEmpty(dataList)) {
            return countMap;
        }
        // Checked only after the empty-data return, so an empty data list with no columns is not
        // an error.
        Assert.notEmpty(request.getColumnList(), "column列表不能为空");
        AtomicInteger successNumber = new AtomicInteger(0);
        AtomicInteger errorNumber = new AtomicInteger(0);
        runInDs(ds, request, () -> {
            /*
             * 调整数据量批量更新
             * */
            Integer maxBatchSize = Optional.ofNullable(request.getMaxBatchSize()).orElse(SPLIT_SIZE);
            /*
             * 根据 maxBatchSize 进行数据量划分，以便分批进行单次请求和操作
             * */
            List<List<LinkedHashMap<String, Object>>> splitList = CollUtil.split(dataList, maxBatchSize);
            // Running index of the first row of the current chunk within the full list, so
            // exception keys point at original positions. For example, with 250 rows and batch
            // size 100 the chunks hold 100, 100 and 50 rows, and a failure at index 7 of the third
            // chunk is keyed "exception:207".
            int offset = 0;
            for (List<LinkedHashMap<String, Object>> list : splitList) {
                // The request object itself is reused and its data list is swapped for each chunk;
                // the mapper sees only the current rows.
                request.setDataList(list);
                try {
                    Integer count = getDmlMapper().batchInsertOrUpdate(request);
                    successNumber.addAndGet(count);
                } catch (Exception e) {
                    // When a whole chunk fails, each of its rows is retried alone, so one bad row
                    // does not lose the rest of its chunk.
                    for (int i = 0; i < list.size(); i++) {
                        LinkedHashMap<String, Object> map = list.get(i);
                        request.setDataList(Collections.singletonList(map));
                        try {
                            Integer singleRequestCount = getDmlMapper().batchInsertOrUpdate(request);
                            successNumber.addAndGet(singleRequestCount);
                        } catch (Exception se) {
                            // At this point the request holds only the failing row, so the logged
                            // JSON shows that row rather than the whole batch.
                            countMap.put("exception:" + (offset + i), "[batchInsertOrUpdate]单个更新异常，参数信息：" + JSON.toJSONString(request) + "\n exception:" + ExceptionUtil.getMessage(se));
                            errorNumber.addAndGet(1);
                        }
                    }
                }
                offset += list.size();
            }
            // Puts the caller's full list back on the request after the chunk-by-chunk swapping.
            request.setDataList(dataList);
        });
        // The map is a LinkedHashMap, so any exception entries come first, followed by the two
        // totals.
        countMap.put(KEY_SUCCESS_NUM, successNumber.get());
        countMap.put(KEY_ERROR_NUM, errorNumber.get());
        return countMap;
    }

    public Integer batchUpdate(DmlBatchUpdateRequest request) {
        return this.batchUpdate(null, request);
    }

    public Integer batchUpdate(String ds, DmlBatchUpdateRequest request) {
        Map<String, List<LinkedHashMap<String, Object>>> columnKeyValueMap = request.getColumnKeyValueMap();
        // An empty map returns 0 before keyName is checked. The whole request then goes to the
        // mapper in one call, with no chunking or per-row retry.
        if (CollUtil.isEmpty(columnKeyValueMap)) {
            return 0;
        }
        Assert.notEmpty(request.getKeyName(), "keyName不能为空");
        AtomicInteger number = new AtomicInteger(0);
        runInDs(ds, request, () -> {
            Integer count = getDmlMapper().batchUpdate(request);
            number.addAndGet(count);
        });
        return number.get();
    }

    /**
     * Hutool's Assert throws IllegalArgumentException, so a null request or a blank database or
     * table name stops the operation before the mapper is used.
     */
    protected void checkDmlRequest(DmlRequest request) {
        Assert.notNull(request, "请求体不能为空");
        Assert.notBlank(request.getDbName(), "库名不能为空");
        Assert.notBlank(request.getTableName(), "表名不能为空");
    }
}
