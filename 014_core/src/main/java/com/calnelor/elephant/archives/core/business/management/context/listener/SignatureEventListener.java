/*
 * Routes signing work for two events, SignatureEvent and SignatureStatusEvent, according to
 * mq.enable (default false). With MQ on, each event is serialized to JSON and published with the
 * current trace id to the "signature" or "signatureStatus" queue. With MQ off, SignatureBusiness
 * is called directly. Both handlers run on the takeTimeExecutor pool and log their start and end
 * with the elapsed time.
 */
package com.calnelor.elephant.archives.core.business.management.context.listener;

import com.google.common.base.Stopwatch;
import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureStatusEvent;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.mq.business.SignatureBusiness;
import com.calnelor.elephant.archives.core.mq.client.PubSubClient;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 签章事件监听
 **/
@Slf4j
@Component
@RequiredArgsConstructor
public class SignatureEventListener {

    /**
     * mq 开关
     */
    @Value("${mq.enable:false}")
    private boolean mqFlag;

    private final SignatureBusiness signatureBusiness;

    /**
     * In MQ mode the logged time covers only publishing; otherwise it covers the whole encryption.
     */
    @Async("takeTimeExecutor")
    @EventListener
    public void signature(SignatureEvent event) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("event listener SignatureEvent start data:{}", event.toString());
        if (mqFlag) {
            PubSubClient.getInstance().sendMessage(MqMessage.builder()
                    .body(JsonUtils.toJsonString(event))
                    .queueName("signature")
                    .traceId(TraceContext.getContextTraceId())
                    .build());
        } else {
            // Encryption receives the event's entity ids, tenant id and entity enum value.
            signatureBusiness.encryption(event.getEntityIds(), event.getTenantId(), event.getEntityEnumValue());
        }
        // If publishing or encryption throws, this end log is never written.
        log.info("event listener SignatureEvent end data:{} ,耗时:{}", event.toString(), stopwatch.stop());
    }

    /**
     * This follows the same pattern as signature, and it shares the takeTimeExecutor pool, so long
     * signing jobs can delay status updates.
     */
    @Async("takeTimeExecutor")
    @EventListener
    public void signatureStatus(SignatureStatusEvent event) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("event listener SignatureStatusEvent start data:{}", event.toString());
        if (mqFlag) {
            PubSubClient.getInstance().sendMessage(MqMessage.builder()
                    .body(JsonUtils.toJsonString(event))
                    .queueName("signatureStatus")
                    .traceId(TraceContext.getContextTraceId())
                    .build());
        } else {
            // The direct path applies the event's signature status to its voucher ids.
            signatureBusiness.signatureStatus(event.getVoucherIds(), event.getSignatureStatus());
        }
        log.info("event listener SignatureStatusEvent end data:{},耗时:{}", event.toString(), stopwatch.stop());
    }

}
