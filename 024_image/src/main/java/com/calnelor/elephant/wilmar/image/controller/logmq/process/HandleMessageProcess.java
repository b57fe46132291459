/*
 * Acts on one dead-letter message by index, routing it with a caller-supplied exchange, queue
 * name, message body and optional properties. check requires the four routing and content fields,
 * and stops at the first empty one in order: indexId, exchange, queueName, then message. process
 * turns the JSON strings into objects and calls RabbitmqUtils.handleMessage on
 * "imageDeadLetterQueue" with true as the last flag, where DeleteMessageProcess passes false.
 */
package com.calnelor.elephant.wilmar.image.controller.logmq.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.HandleMessageRequest;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandleMessageProcess extends AbstractProcess<HandleMessageRequest, Boolean> {

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(HandleMessageRequest request) throws ValidationException {
        super.check(request);

        if (ValidatorUtil.isEmpty(request.getIndexId())) {
            throw new ValidationException("消息下标【indexId】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getExchange())) {
            throw new ValidationException("交换机【exchange】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getQueueName())) {
            throw new ValidationException("队列名【queueName】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getMessage())) {
            throw new ValidationException("消息体【message】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(HandleMessageRequest request) throws RuntimeException {
        // Properties are optional, so an empty or missing value leaves null for handleMessage
        // rather than an empty map.
        Map<String, Object> properties = null;
        if(!ValidatorUtil.isEmpty(request.getProperties())){
            // fastjson's JSONObject implements Map<String, Object>, so the parsed value fits the
            // map type directly. Malformed JSON throws fastjson's unchecked JSONException out of
            // process.
            properties = JSONObject.parseObject(request.getProperties());
        }
        // The message is parsed with parse, not parseObject, so a JSON array or scalar body is
        // accepted as well as an object.
        Object objMess = JSONObject.parse(request.getMessage());
        rabbitmqUtils.handleMessage(request.getIndexId(), "imageDeadLetterQueue", request.getExchange(), request.getQueueName(), objMess, properties, true);
        return CommonResponse.ok("处理成功");
    }
}
