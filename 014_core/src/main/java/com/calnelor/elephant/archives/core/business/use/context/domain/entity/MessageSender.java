/*
 * Sends one templated notification through the MessageService bean and reports whether it got
 * through. The constructor fixes the template and payload. send looks the service up, treats a
 * response as success only when its code equals SUCCESS_CODE, and logs the outcome with template
 * name, tenant and user ids. Any exception is logged with the full contract and turned into false,
 * so callers only ever see a boolean.
 */
package com.calnelor.elephant.archives.core.business.use.context.domain.entity;

import com.calnelor.elephant.archives.core.business.enums.MessageSelectEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae.MessageContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae.MessageResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.MessageService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<pre>
 *  消息发送
 *</pre>
 */
public class MessageSender {
    private static final Logger log = LoggerFactory.getLogger(MessageSender.class);

    /**
     * 成功返回值
     */
    private static final String SUCCESS_CODE = "MSGCZZ0000";

    /**
     * 消息模板
     */
    private MessageSelectEnum messageTemplate;

    /**
     * 消息体参数
     */
    private MessageContract messageContract;


    /**
     *<pre>
     *  发送
     *</pre>
     */
    public boolean send(Long tenantId) {
        // Looked up from the Spring context on every call rather than held in a field.
        MessageService messageService = SpringContextUtils.getBean(MessageService.class);
        try {
            MessageResponse messageResponse = messageService.send(tenantId, messageContract);
            // Calling equals on the constant means a null response code counts as failure rather
            // than throwing.
            boolean sendSuccess = SUCCESS_CODE.equals(messageResponse.getCode());
            if (sendSuccess) {
                log.info("消息通知: {} 租户:{} 用户:{} 发送成功 返回:{}",messageTemplate.getName(),
                        tenantId,
                        messageContract.getUserIds(),
                        JsonUtils.toJsonString(messageResponse));
            } else {
                log.info("消息通知: {} 租户:{} 用户:{} 发送失败 返回:{}",messageTemplate.getName(),
                        tenantId,
                        messageContract.getUserIds(),
                        JsonUtils.toJsonString(messageResponse));
            }
            return sendSuccess;
        } catch (Exception e) {
            log.error("消息通知: {} 租户:{} 用户:{} 消息:{} 发送异常", messageTemplate.getName(), tenantId,
                    messageContract.getUserIds(),
                    JsonUtils.toJsonString(messageContract), e);
            // Failures are reported only through the return value and the log; nothing is
            // rethrown.
            return false;
        }
    }

    public MessageSender(MessageSelectEnum messageTemplate, MessageContract messageContract){
        this.messageTemplate=messageTemplate;
        this.messageContract=messageContract;
    }

}
