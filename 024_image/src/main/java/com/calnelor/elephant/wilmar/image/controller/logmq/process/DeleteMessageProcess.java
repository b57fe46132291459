/*
 * Removes one message from the image dead-letter queue by its index. check rejects a request
 * without indexId. process then hands that index and the fixed queue name "imageDeadLetterQueue"
 * to RabbitmqUtils.handleMessage, with empty exchange, queue and message values.
 */
package com.calnelor.elephant.wilmar.image.controller.logmq.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.HandleMessageRequest;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteMessageProcess extends AbstractProcess<HandleMessageRequest, Boolean> {

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(HandleMessageRequest request) throws ValidationException {
        super.check(request);

        // Only indexId is needed, because this call names no target exchange or queue.
        if (ValidatorUtil.isEmpty(request.getIndexId())) {
            throw new ValidationException("消息下标【indexId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(HandleMessageRequest request) throws RuntimeException {
        // Unlike HandleMessageProcess, this call passes empty routing values, null properties and
        // false as the last flag.
        rabbitmqUtils.handleMessage(request.getIndexId(), "imageDeadLetterQueue", "", "", "", null, false);
        return CommonResponse.ok("删除成功");
    }
}
