/*
 * Sends a SealedMessage through the injected MCFactory and records each attempt that passes input
 * validation as a PubSubLogEntity published to "imagePubSubLogQueue". sendSealedMessage returns
 * null without sending or logging when a required input is empty. When building or sending fails,
 * it also returns null, after logging the error.
 */
package com.calnelor.elephant.basecommon.pubsub;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.apollo.client.utils.SealedMessageBuilder;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PubSubUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired(required = false)
    private MCFactory mcFactory;

    @Autowired(required = false)
    private RabbitmqUtils rabbitmqUtils;

    /**
     * 发送消息
     *
     * @param tenantId    租户Id
     * @param description （可为空)
     * @param requestName requestName
     * @param tags        tags(payLoadId必要参数)
     * @param message     message
     * @return SealedMessage
     */
    public SealedMessage sendSealedMessage(Long tenantId, String description, String requestName, Map<String, String> tags, String message) {

        // Each check returns null without writing a log entry, so the caller cannot tell which
        // input was missing.
        if (ValidatorUtil.isEmpty(tenantId)) {
            return null;
        }

        if (ValidatorUtil.isEmpty(requestName)) {
            return null;
        }

        if (ValidatorUtil.isEmpty(tags)) {
            return null;
        }


        // The payLoadId tag is required because it fills both the number and the playLoadId fields
        // of the log entry.
        if (ValidatorUtil.isEmpty(tags.get("payLoadId"))) {
            return null;
        }

        if (ValidatorUtil.isEmpty(message)) {
            return null;
        }

        PubSubLogEntity pubSubLogEntity = new PubSubLogEntity();
        pubSubLogEntity.setError("");
        // Starts as a success; the catch block overwrites the flag and the error.
        pubSubLogEntity.setIsSuccessful(YesOrNoEnum.YES.getCode());
        pubSubLogEntity.setDescription(description);
        pubSubLogEntity.setSender("image");
        pubSubLogEntity.setReciver("pubsub");
        pubSubLogEntity.setTenantId(tenantId);
        pubSubLogEntity.setRequestName(requestName);
        pubSubLogEntity.setNumber(tags.get("payLoadId"));
        pubSubLogEntity.setPlayLoadId(tags.get("payLoadId"));
        pubSubLogEntity.setCreateTime(new Date());
        pubSubLogEntity.setType(1);
        try {
            SealedMessage sealedMessage = SealedMessageBuilder.buildSealedMessage(requestName, tags, message);
            // Recorded before sending, so the message text is kept even when the send fails.
            pubSubLogEntity.setMessage(JSON.toJSONString(sealedMessage));
            this.mcFactory.sendMessage(sealedMessage);
            // Returning here still runs the finally block, so successful sends are logged too.
            return sealedMessage;
        } catch (Exception e) {
            // The exception is not rethrown; the caller only sees the null return below.
            this.logger.error("发送pubsub异常", e);
            pubSubLogEntity.setIsSuccessful(YesOrNoEnum.NO.getCode());
            pubSubLogEntity.setError(e.toString());
        } finally {
            if (null != rabbitmqUtils) {
                // Runs on success and failure alike, publishing the entry with whatever outcome
                // was set.
                rabbitmqUtils.sendByDirectExchange("imagePubSubLogQueue", pubSubLogEntity);
            }
        }
        return null;
    }

}
