package com.zaldera.component.dbmybatis.dml.model;

/**
 * 批量插入，主键或唯一键冲突时更新 duplicateColumnList 中的列
 */
public class DmlBatchInsertOrUpdateRequest extends DmlBatchInsertRequest {
}
