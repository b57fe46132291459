/*
 * Turns one handled AMQP message and its outcome into a LogMqEntity (bill and ticket codes, queue,
 * sender, listener, headers, body, status, error and timings) and publishes it to
 * "imageMQLogQueue" when a RabbitmqUtils bean is present; otherwise the entity is built and
 * dropped.
 */
package com.calnelor.elephant.basecommon.log;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogMqUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogMqUtils.class);

    @Autowired(required = false)
    private RabbitmqUtils rabbitmqUtils;

    public void addMQLogData(final String billCode, final String ticketCode, final String queueName, final String queueDesc, final String sender, final String listener, final Message message
            , final Integer isSucess, final String error, final Date receiveTime) {

        LogMqEntity entity = new LogMqEntity();
        entity.setBillCode(billCode);
        entity.setTicketCode(ticketCode);
        entity.setQueueName(queueName);
        entity.setQueueDesc(queueDesc);
        entity.setSender(sender);
        entity.setListener(listener);

        // Headers are serialized only when there is at least one; otherwise the properties field
        // stays unset.
        if(message.getMessageProperties().getHeaders().size()>0){
            entity.setProperties(JSONObject.toJSONString(message.getMessageProperties().getHeaders()));
        }

        // The body bytes are decoded with the platform default charset.
        entity.setMessage(new String(message.getBody()));
        entity.setStatus(isSucess);

        String errorMsg = StringHelp.safeToString(error);
        // Caps the stored error at 4000 characters, so a 5000-character message keeps only its
        // first 4000.
        errorMsg = errorMsg.length()>4000? errorMsg.substring(0,4000):errorMsg;
        entity.setError(errorMsg);
        entity.setReceiveTime(receiveTime);
        // The finish time is taken when this method runs, after the message was handled.
        entity.setFinishTime(DateHelp.getNowDate());
        if (null != rabbitmqUtils) {
            rabbitmqUtils.sendByDirectExchange("imageMQLogQueue", entity);
        }
    }

}
