/*
 * Consumes notice messages from a RabbitMQ queue bound to a topic exchange and relays them to
 * STOMP topics through SimpMessagingTemplate. The JSON body carries a tenant, a creating user, a
 * bill code and a notice type, and the type picks what is pushed. Recognition notices push status
 * counts from ImageService for the user and for the bill. Check notices push a flag to the user
 * and per-image exception and warning details for the bill. Batch notices forward a batch number.
 * Once the try block is entered, each message is recorded through LogMqUtils, with any stack trace
 * as its error text.
 */
package com.calnelor.elephant.wilmar.image.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.calnelor.elephant.basecommon.enums.common.SystemOrigEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.rabbitmq.BaseRabbitmqListener;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.ExchangeTypes;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so the RabbitListener annotation below declares the queue, the
 * exchange and the binding, and starts consuming.
 */
@Component
public class WebsocketNoticeListener extends BaseRabbitmqListener {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ImageService imageService;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private LogMqUtils logMqUtils;

    @RabbitListener(bindings =@QueueBinding(
            value = @Queue("websocketNoticeQueue"),
            exchange = @Exchange(value = "topicExchange",type = ExchangeTypes.TOPIC),
            key = "websocketNoticeQueue"
    ))
    public void onMessage(Message message, Channel channel) throws Exception {
        // Decodes the body with the platform default charset.
        String info = new String(message.getBody());
        logger.info("接收到影响识别完成消息:{}", info);
        // Parsing and field reads happen before the try block, so a body that is not JSON throws
        // out of the method without reaching the log call in finally.
        JSONObject noticeJson = JSON.parseObject(info);
        Long tenantId = noticeJson.getLong("tenantId");
        Long createUserId = noticeJson.getLong("createUserId");
        String billCode = noticeJson.getString("billCode");
        //错误信息
        String errMsg = null;
        // Kept outside the try so it stays in scope, though only the try block uses it.
        WebsocketNoticeTypeEnum websocketNoticeTypeEnum = null;
        try {
            websocketNoticeTypeEnum = WebsocketNoticeTypeEnum.fromCode(noticeJson.getString("noticeType"));
            // An absent or unknown notice type ends processing here; the finally block still logs
            // the message.
            if (websocketNoticeTypeEnum == null){
                return;
            }


            //发送影响识别状态通知
            switch (websocketNoticeTypeEnum){
                case IMAGE_DISCERN:
                    Map<Integer,Long> statusMap = null;
                    //判断是否影响识别用户完成
                    if (createUserId != null && createUserId > 0){
                        statusMap = imageService.countRecStatusByCreateUserId(createUserId);
                        //发送用户影像状态通知
                        Map<Object, Object> recStatusMap = new HashMap<>(statusMap);
                        // getBooleanValue yields false when isBill is missing, so the bill code is
                        // added only when the flag is explicitly true.
                        if (noticeJson.getBooleanValue("isBill")){
                            //追加单号信息
                            recStatusMap.put("billCode", billCode);
                        }
                        logger.info("给用户【{}】发送数据：【{}】", createUserId, recStatusMap);
                        simpMessagingTemplate.convertAndSend("/topic/user/" + createUserId, recStatusMap);
                    }
                    //发送单据状态通知
                    if(ValidatorUtil.isNotEmpty(billCode)) {
                        // Reuses statusMap for the bill's counts, scoped by tenant, so the user's
                        // counts above are not reused here.
                        statusMap = imageService.countRecStatusByBillCode(tenantId, billCode);
                        logger.info("给单据【{}】发送数据：【{}】", billCode, statusMap);
                        simpMessagingTemplate.convertAndSend("/topic/bill/" + billCode, statusMap);
                    }
                    break;
                case CHECK_EXCEPTION_AND_WARNING:
                    //判断是否影响识别用户完成
                    if (createUserId != null && createUserId > 0){
                        //发送用户影像状态通知
                        simpMessagingTemplate.convertAndSend("/topic/checkExcepAndWarn/user/" + createUserId, "true");
                    }
                    //发送影像发票识别校验异常与告警信息
                    if(ValidatorUtil.isNotEmpty(billCode)) {

                        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
                        // Copies just the id, exception status, exception info and warning info,
                        // so the bill topic receives a reduced view of each image.
                        List<ImageDTO> imageDTOS = imageEntities.stream().map(i -> {
                            ImageDTO imageDTO = new ImageDTO();
                            imageDTO.setId(i.getId());
                            imageDTO.setExceptionStatus(i.getExceptionStatus());
                            imageDTO.setExceptionInfo(i.getExceptionInfo());
                            imageDTO.setWarningInfo(i.getWarningInfo());
                            return imageDTO;
                        }).collect(Collectors.toList());
                        simpMessagingTemplate.convertAndSend("/topic/checkExcepAndWarn/bill/" + billCode, imageDTOS);
                    }
                    break;
                case  NOT_SElF_COMPANY_TICKET:
                    String batchNo = noticeJson.getString("batchNo");
                    // The batch number is published on a topic keyed by the bill code, with no
                    // check on either value.
                    simpMessagingTemplate.convertAndSend("/topic/BillBatchNo/" + billCode,  batchNo);

            }

        }catch (Exception e){
            // Turns the full stack trace into text so it can be stored as the log's error message;
            // the exception is not rethrown.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errMsg = sw.toString();
        }finally {
            // Always passes YES for the flag, with the bill code read again from the JSON and the
            // image system code as both origin and target.
            logMqUtils.addMQLogData(noticeJson.getString("billCode"), null,
                    "websocketNoticeQueue", "实时广播通知", SystemOrigEnum.IMAGE.getCode(),
                    SystemOrigEnum.IMAGE.getCode(), message, YesOrNoEnum.YES.getCode(), errMsg, new Date());
        }



    }




}
