/*
 * Reads the messages held in the RabbitMQ queue "imageDeadLetterQueue" through RabbitmqUtils and
 * returns them in a ListResult. The request carries no filter, so every call reads the same queue
 * with the same count argument.
 */
package com.calnelor.elephant.image.controller.logmq.process;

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

/**
 * 功能：获取死信队列消息列表
 */
@Service
public class GetDeadLetterMessageListProcess extends AbstractProcess<BaseRequest, ListResult<MqMessageEntity>> {

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected CommonResponse<ListResult<MqMessageEntity>> process(BaseRequest request) throws RuntimeException {
        // Both the count argument, Constants.DEAD_LETTER_NUM, and the queue name are fixed here,
        // so nothing in the request changes what is read.
        List<MqMessageEntity> mqMessageEntityList = rabbitmqUtils.getMessageList(Constants.DEAD_LETTER_NUM,"imageDeadLetterQueue");
        // The total is the size of the list this call returned, so three messages give a total of
        // 3L.
        int count = mqMessageEntityList.size();
        ListResult<MqMessageEntity> result = new ListResult<MqMessageEntity>(Long.valueOf(count),mqMessageEntityList);
        return CommonResponse.ok("成功", result);
    }
}
