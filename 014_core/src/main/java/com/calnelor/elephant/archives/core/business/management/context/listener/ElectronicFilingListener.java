/*
 * Handles ElectronicFillingEvent off the publisher's thread, and the mq.enable property (default
 * false) picks the route. With MQ on, the event is serialized to JSON and published with the
 * current trace id to a queue chosen by the event's electron flag. With MQ off,
 * BatchProcessingBusiness handles it directly.
 */
package com.calnelor.elephant.archives.core.business.management.context.listener;

import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.archives.core.business.management.context.event.ElectronicFillingEvent;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.mq.business.BatchProcessingBusiness;
import com.calnelor.elephant.archives.core.mq.client.PubSubClient;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 交接单填充
 **/
@Slf4j
@Component
@RequiredArgsConstructor
public class ElectronicFilingListener {

    /**
     * mq 开关
     */
    @Value("${mq.enable:false}")
    private boolean mqFlag;

    private final BatchProcessingBusiness batchProcessingBusiness;

    @Async
    @EventListener
    public void filingListener(ElectronicFillingEvent event) {
        if (mqFlag) {
            String queueName;
            // An electron event goes to batchFilingElectron, and any other event goes to
            // batchReceivePaper.
            if (event.isElectron()) {
                queueName = "batchFilingElectron";
            } else {
                queueName = "batchReceivePaper";
            }
            PubSubClient.getInstance().sendMessage(MqMessage.builder()
                    .body(JsonUtils.toJsonString(event))
                    .queueName(queueName)
                    .traceId(TraceContext.getContextTraceId())
                    .build());
        } else {
            // Without MQ the whole batch runs on the async thread.
            batchProcessingBusiness.batchProcess(event);
        }
    }

}
