/*
 * Consumes the BATCHFILINGELECTRON queue with a handler pool enabled. It parses each body as an
 * ElectronicFillingEvent and calls BatchProcessingBusiness.batchProcess, the same path the
 * BATCHRECEIVEPAPER listener takes. The trace id and body are logged at start and end, and the end
 * line carries the stopped Stopwatch, whose text shows the elapsed time. On failure only the
 * exception message is logged and the exception is rethrown inside a RuntimeException, so the end
 * log never runs.
 */
package com.calnelor.elephant.archives.core.mq.listener;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.calnelor.elephant.archives.core.business.management.context.event.ElectronicFillingEvent;
import com.calnelor.elephant.archives.core.mq.annotation.MyMqListener;
import com.calnelor.elephant.archives.core.mq.business.BatchProcessingBusiness;
import com.calnelor.elephant.archives.core.mq.dispatch.MyMqHandler;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;
import com.calnelor.elephant.archives.core.mq.enums.ListenerQueue;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@MyMqListener(value = ListenerQueue.BATCHFILINGELECTRON,threadPoolEnable = true)
@Component
@AllArgsConstructor
public class BatchReceivePaperListener implements MyMqHandler {

    private static final Logger log = LoggerFactory.getLogger(BatchReceivePaperListener.class);

    /**
     * Injected through the Lombok all-args constructor, which Spring uses as the class's only
     * constructor.
     */
    private final BatchProcessingBusiness batchProcessingBusiness;

    @Override
    public void onMessage(MqMessage mqMessage) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("BatchReceivePaperListener traceId:{} start data:{}",mqMessage.getTraceId(),
                mqMessage.getBody());
        try{
            // fastjson maps the JSON body fields onto ElectronicFillingEvent by property name.
            ElectronicFillingEvent event = JSON.parseObject(mqMessage.getBody(),ElectronicFillingEvent.class);
            batchProcessingBusiness.batchProcess(event);
        } catch (Exception e) {
            log.error("BatchReceivePaperListener is error messageId: {}, data: {}, errorMsg:{}",
                    mqMessage.getMessageId(),mqMessage.getBody(),e.getMessage());
            throw new RuntimeException(e);
        }
        log.info("BatchReceivePaperListener traceId:{} end data:{} ,耗时:{}",mqMessage.getTraceId(),
                mqMessage.getBody(),stopwatch.stop());
    }
}
