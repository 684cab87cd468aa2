/*
 * Hands the autowired DmlMapper to AbstractDmlService through getDmlMapper, so the inherited
 * request methods run on it.
 */
package com.zaldera.component.dbmybatis.dml;

import com.zaldera.component.dbmybatis.dml.mapper.DmlMapper;
import com.zaldera.component.dbmybatis.dml.service.AbstractDmlService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 动态 DML 服务，库名、表名和列名都由请求给出
 */
public class DynamicDmlApiService extends AbstractDmlService {
    @Autowired
    DmlMapper dmlMapper;

    @Override
    public DmlMapper getDmlMapper() {
        return dmlMapper;
    }
}
