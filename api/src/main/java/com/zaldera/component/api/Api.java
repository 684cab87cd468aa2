package com.zaldera.component.api;

import cn.hutool.core.convert.Convert;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * 标记一个可通过 HTTP 调用的 Api bean：其 public 方法 {@code Map<String, Object> name(Map<String, Object> parameterMap)}
 * 由 {@link com.zaldera.component.api.controller.AbstractApiController} 按 {@code {apiName}/{methodName}} 调用
 */
public interface Api {

    /**
     * parameterMap 中保存原始请求体的键
     */
    String REQUEST_BODY = "request.body";

    /**
     * 返回的 map 含有此键时，它的值就是响应体
     */
    String RESPONSE_BODY = "result.response.body";

    /**
     * 取请求参数 name 并转换为 type，参数不存在时为 null
     */
    default <T> T requestParamValueByParameterMap(Map<String, Object> parameterMap, String name, Class<T> type) {
        return Convert.convert(type, parameterMap.get(name), null);
    }

    /**
     * 把请求体的 JSON 解析为 type
     */
    default <T> T requestBody(Map<String, Object> parameterMap, Class<T> type) {
        return JSON.parseObject((String) parameterMap.get(REQUEST_BODY), type);
    }

    default Map<String, Object> resultMap() {
        return new HashMap<>();
    }
}
