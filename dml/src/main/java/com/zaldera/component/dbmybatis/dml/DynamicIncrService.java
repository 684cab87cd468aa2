/*
 * Plugs the Spring-injected DynamicDmlApiService into the inherited AbstractIncrService behaviour
 * by returning it from getDmlService.
 */
package com.zaldera.component.dbmybatis.dml;

import com.zaldera.component.dbmybatis.dml.service.AbstractDmlService;
import com.zaldera.component.dbmybatis.dml.service.AbstractIncrService;

import org.springframework.beans.factory.annotation.Autowired;

public class DynamicIncrService extends AbstractIncrService {
    @Autowired
    DynamicDmlApiService dynamicDmlApiService;

    @Override
    public AbstractDmlService getDmlService() {
        // This stays null unless Spring injects the field.
        return dynamicDmlApiService;
    }
}
