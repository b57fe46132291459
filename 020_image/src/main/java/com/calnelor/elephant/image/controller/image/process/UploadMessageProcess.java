/*
 * Builds the upload page hint from the current backlog of the PDF conversion callback queue, which
 * it reads from MqQueueSizeListener's shared size map.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.UploadMessageResult;
import com.calnelor.elephant.image.listener.MqQueueSizeListener;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 上传页提示：PDF转换队列的堆积量，超过阈值时给出预估等待时间的提示
 */
@Service
public class UploadMessageProcess extends AbstractProcess<BaseRequest, UploadMessageResult> {

    /**
     * Backlog above which the hint is shown; it defaults to 1000, and a backlog exactly equal to
     * it gives no hint.
     */
    @Value("${image.pdfQueue.threshold:1000}")
    private int pdfQueueSize;

    /**
     * Queue items drained per minute, used to estimate the wait; it defaults to 90.
     */
    @Value("${image.pdfQueue.tpm:90}")
    private int pdfQueueTpm;

    @Value("${image.pdfQueue.tips:当前pdf转换队列已积压%s条，预估等到时间%s分钟}")
    private String pdfQueueTips;

    @Override
    protected CommonResponse<UploadMessageResult> process(BaseRequest request) throws RuntimeException {
        // A queue with no entry in the map counts as empty.
        Integer queueSize = MqQueueSizeListener.QUEUE_SIZE.getOrDefault("imagePdfTransFormCallbackQueue", 0);
        // Wait minutes are queueSize / pdfQueueTpm + 1 in integer division: 1500 items at 90 per
        // minute give 16 + 1 = 17. At or below the threshold the message is empty, but the size is
        // still returned.
        String message = queueSize > pdfQueueSize ? String.format(pdfQueueTips, queueSize, queueSize / pdfQueueTpm + 1) : "";
        return CommonResponse.ok("成功", new UploadMessageResult(queueSize, message));
    }
}
