/*
 * Parses each body as a SignatureStatusEvent and passes its voucher ids and signature status to
 * SignatureBusiness.signatureStatus. Like the other listeners, it logs start and end with the
 * trace id and measures the elapsed time. On any exception it logs and rethrows the exception
 * wrapped in a RuntimeException, so the failure reaches the caller.
 */
package com.calnelor.elephant.archives.core.mq.listener;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureStatusEvent;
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
 * Takes the SIGNATURESTATUS queue, where the signature event listener sends when MQ is
 * on, and sets the signature status of each message's vouchers.
 */
@MyMqListener(ListenerQueue.SIGNATURESTATUS)
@Component
@AllArgsConstructor
public class SignatureStatusListener implements MyMqHandler {

    private static final Logger log = LoggerFactory.getLogger(SignatureStatusListener.class);

    private final SignatureBusiness signatureBusiness;

    @Override
    public void onMessage(MqMessage mqMessage) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("SignatureStatusListener traceId:{} start data:{}",mqMessage.getTraceId(),
                mqMessage.getBody());
        try{
            SignatureStatusEvent event = JSON.parseObject(mqMessage.getBody(),SignatureStatusEvent.class);
            signatureBusiness.signatureStatus(event.getVoucherIds(),event.getSignatureStatus());
        } catch (Exception e) {
            // The three placeholders take the message id, the body and the message text. The
            // exception, passed as a fourth argument, also makes SLF4J print its stack trace.
            log.error("SignatureStatusListener is error messageId: {}, data: {}, errorMsg:{}",
                    mqMessage.getMessageId(),mqMessage.getBody(),e.getMessage(),e);
            // Rethrowing here means the end log below runs only when signatureStatus returns
            // normally.
            throw new RuntimeException(e);
        }
        log.info("SignatureStatusListener traceId:{} end data:{} ,耗时:{}",mqMessage.getTraceId(),
                mqMessage.getBody(),stopwatch.stop());

    }
}
