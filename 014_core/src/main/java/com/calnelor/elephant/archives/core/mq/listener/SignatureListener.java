/*
 * Parses each message body as a SignatureEvent and hands its entity ids, tenant id and entity enum
 * value to SignatureBusiness.encryption. Start and end are logged with the trace id and body, and
 * the end line adds the elapsed time. A failure is logged and rethrown inside a RuntimeException,
 * so the end line is skipped.
 */
package com.calnelor.elephant.archives.core.mq.listener;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureEvent;
import com.calnelor.elephant.archives.core.mq.business.SignatureBusiness;
import com.calnelor.elephant.archives.core.mq.annotation.MyMqListener;
import com.calnelor.elephant.archives.core.mq.dispatch.MyMqHandler;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;
import com.calnelor.elephant.archives.core.mq.enums.ListenerQueue;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Takes the SIGNATURE queue, where the signature event listener sends when MQ is
 * on, and signs the entities of each signature message.
 */
@MyMqListener(ListenerQueue.SIGNATURE)
@Component
@AllArgsConstructor
public class SignatureListener implements MyMqHandler{

    private static final Logger log = LoggerFactory.getLogger(SignatureListener.class);

    private final SignatureBusiness signatureBusiness;

    @Override
    public void onMessage(MqMessage mqMessage) {
        // Timing begins before parsing, so the logged duration includes the JSON parse and the
        // encryption call.
        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("SignatureListener traceId:{} start data:{}",mqMessage.getTraceId(),
                mqMessage.getBody());
        try{
            SignatureEvent event = JSON.parseObject(mqMessage.getBody(),SignatureEvent.class);
            signatureBusiness.encryption(event.getEntityIds(),event.getTenantId(),event.getEntityEnumValue());
        } catch (Exception e) {
            // There are two placeholders, and the exception is passed as an extra last argument,
            // so SLF4J prints its full stack trace rather than only its message.
            log.error("SignatureListener is error messageId: {}, data: {}",
                    mqMessage.getMessageId(),mqMessage.getBody(),e);
            throw new RuntimeException(e);
        }
        log.info("SignatureListener traceId:{} end data:{} ,耗时:{}",mqMessage.getTraceId(),
                mqMessage.getBody(),stopwatch.stop());
    }
}
