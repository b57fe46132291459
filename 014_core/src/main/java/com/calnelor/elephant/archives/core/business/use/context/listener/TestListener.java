/*
 * Logs each message received on the testQueue Redis queue as JSON and does nothing else; it uses
 * the same ParamData message type as RefreshCacheListener.
 */
package com.calnelor.elephant.archives.core.business.use.context.listener;

import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.RedisQueueListener;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TestListener {

    @RedisQueueListener(topicName = "testQueue", msgType = ParamData.class)
    public  void test(ParamData paramData){
        log.info("paramData listener: {}", JsonUtils.toJsonString(paramData));
    }
}
