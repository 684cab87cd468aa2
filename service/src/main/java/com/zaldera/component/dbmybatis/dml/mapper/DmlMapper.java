/*
 * Each method takes one request model from the dml.model package. The three queries return rows as
 * column-name-to-value maps, and the four writes return an Integer. Single and batch inserts have
 * no method of their own; they run through batchInsertOrUpdate.
 */
package com.zaldera.component.dbmybatis.dml.mapper;

import com.zaldera.component.dbmybatis.dml.model.DmlBatchInsertOrUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlDeleteRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdAndLastModifyTimeRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdWithLimitRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlUpdateRequest;

import java.util.List;
import java.util.Map;

/**
 * 动态 DML：库名、表名和列名取自请求，值都是参数。SQL 在同路径下的 DmlMapper.xml 中
 */
public interface DmlMapper {

    List<Map<String, Object>> query(DmlQueryRequest request);

    /**
     * To page forward, pass the last id of one page as lastId for the next.
     */
    List<Map<String, Object>> queryListByLastIdWithLimit(DmlQueryListByLastIdWithLimitRequest request);

    List<Map<String, Object>> queryListByLastIdAndLastModifyTime(DmlQueryListByLastIdAndLastModifyTimeRequest request);

    Integer update(DmlUpdateRequest request);

    Integer delete(DmlDeleteRequest request);

    Integer batchInsertOrUpdate(DmlBatchInsertOrUpdateRequest request);

    Integer batchUpdate(DmlBatchUpdateRequest request);
}
