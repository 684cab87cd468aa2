/*
 * Exposes starting and stopping of the kafka-canal consumer as operations of the Api interface.
 * Each call delegates to KafkaCanalService, ignores its parameter map and returns whatever
 * resultMap() builds.
 */
package com.zaldera.component.mqkafka.canal.server;

import com.zaldera.component.api.Api;

import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ApiOperation(value = "kafka-canal 服务端 Api", hidden = true)
public class KafkaCanalApi implements Api {

    @Autowired
    private KafkaCanalService kafkaCanalService;

    @ApiOperation(value = "开始kafka-canal服务", notes = "")
    public Map<String, Object> startService(Map<String, Object> parameterMap) {
        // start() first releases any running worker, so calling this on a live service restarts
        // it.
        kafkaCanalService.start();
        return resultMap();
    }

    @ApiOperation(value = "停止kafka-canal服务", notes = "")
    public Map<String, Object> stopService(Map<String, Object> parameterMap) {
        // Returns as soon as the flag is cleared, before the worker has disconnected.
        kafkaCanalService.stop();
        return resultMap();
    }
}
