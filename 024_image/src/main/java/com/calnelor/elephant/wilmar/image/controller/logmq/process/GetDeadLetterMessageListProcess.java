/*
 * Lists messages held in the image dead-letter queue and wraps them in a ListResult for the
 * caller. The call reads from the fixed queue "imageDeadLetterQueue" with
 * Constants.DEAD_LETTER_NUM as its first argument. There is no check override, so any BaseRequest
 * reaches process.
 */
package com.calnelor.elephant.wilmar.image.controller.logmq.process;

import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.rabbitmq.entity.MqMessageEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetDeadLetterMessageListProcess extends AbstractProcess<BaseRequest, ListResult<MqMessageEntity>> {

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected CommonResponse<ListResult<MqMessageEntity>> process(BaseRequest request) throws RuntimeException {

        // The queue name must match the one DeleteMessageProcess and HandleMessageProcess act on,
        // or indexes shown here would refer to a different queue.
        List<MqMessageEntity> messageList = rabbitmqUtils.getMessageList(Constants.DEAD_LETTER_NUM, "imageDeadLetterQueue");
        // The total is the size of the fetched list, not of the whole queue. If 10 messages come
        // back, the result reports a count of 10.
        int count = messageList.size();
        ListResult<MqMessageEntity> result = new ListResult<>((long) count, messageList);
        return CommonResponse.ok("成功", result);
    }
}
