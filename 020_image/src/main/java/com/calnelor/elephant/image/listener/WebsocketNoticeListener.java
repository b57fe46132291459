/*
 * Consumes RabbitMQ notices from websocketNoticeQueue, parses each one as JSON and pushes STOMP
 * messages through SimpMessagingTemplate to per-user and per-bill topics, chosen by the notice
 * type. Image-recognition notices carry status counts from ImageService, exception-and-warning
 * notices carry a flag or per-image exception data, and not-own-company notices carry a batch
 * number. Failures after parsing are logged and do not leave the method.
 */
package com.calnelor.elephant.image.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.rabbitmq.BaseRabbitmqListener;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * Websocket通知
 */
@Component
public class WebsocketNoticeListener extends BaseRabbitmqListener {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ImageService imageService;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * The queue is bound to the topic exchange with a routing key equal to the queue name.
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "websocketNoticeQueue"),
        exchange = @Exchange(type = "topic", value = "topicExchange"), key = "websocketNoticeQueue"))
    public void onMessage(Message message, Channel channel) throws Exception {
        // The body is decoded with the JVM default charset, so non-ASCII text is only read
        // correctly if the sender used the same charset.
        String msg = new String(message.getBody());
        logger.info("接收到影响识别完成消息:{}", msg);
        // Parsing runs before the try block, so malformed JSON throws out of onMessage instead of
        // reaching the log below.
        JSONObject notice = JSON.parseObject(msg);
        // fastjson's getLong returns null for a missing key, which is why the user id is
        // null-checked before use.
        Long tenantId = notice.getLong("tenantId");
        Long createUserId = notice.getLong("createUserId");
        String billCode = notice.getString("billCode");
        try {
            // A missing or unrecognised noticeType ends handling silently whenever fromCode yields
            // null.
            WebsocketNoticeTypeEnum noticeTypeEnum = WebsocketNoticeTypeEnum.fromCode(notice.getString("noticeType"));
            if (noticeTypeEnum == null) {
                return;
            }
            switch (noticeTypeEnum) {
                // 影像识别
                case IMAGE_DISCERN:
                    // One variable serves both the user push and the bill push, and each push
                    // reassigns it.
                    Map<Integer, Integer> recStatusCounts = null;
                    // 有创建人则按用户推送识别状态统计
                    if (createUserId != null && createUserId > 0) {
                        recStatusCounts = this.imageService.countRecStatusByCreateUserId(createUserId);
                        // The counts are copied into an Object-keyed map so that a String
                        // "billCode" key can sit beside the Integer status keys, without changing
                        // the map the service returned. For example, {0=3, 1=5} with billCode "B1"
                        // becomes {0=3, 1=5, billCode=B1}.
                        Map<Object, Object> messageMap = new HashMap<>(recStatusCounts);
                        // getBooleanValue treats a missing flag as false.
                        if (notice.getBooleanValue("isBill")) {
                            messageMap.put("billCode", billCode);
                        }
                        logger.info("给用户【{}】发送数据：【{}】", createUserId, messageMap);
                        this.simpMessagingTemplate.convertAndSend("/topic/user/" + createUserId, messageMap);
                    }
                    // This check is independent of the user branch, so a notice with both a user
                    // and a bill produces two pushes, and the bill push carries the bare counts.
                    if (ValidatorUtil.isNotEmpty(billCode)) {
                        recStatusCounts = this.imageService.countRecStatusByBillCode(tenantId, billCode);
                        logger.info("给单据【{}】发送数据：【{}】", billCode, recStatusCounts);
                        this.simpMessagingTemplate.convertAndSend("/topic/bill/" + billCode, recStatusCounts);
                    }
                    break;
                // 异常预警
                case CHECK_EXCEPTION_AND_WARNING:
                    if (createUserId != null && createUserId > 0) {
                        // The user topic receives only the string "true", with no details.
                        this.simpMessagingTemplate.convertAndSend("/topic/checkExcepAndWarn/user/" + createUserId, "true");
                    }
                    if (ValidatorUtil.isNotEmpty(billCode)) {
                        List<ImageEntity> images = this.imageService.selectImageByBillCode(tenantId, billCode);
                        // Each DTO carries only the id and the exception and warning fields.
                        List<ImageDTO> dtos = images.stream().map(image -> {
                            ImageDTO dto = new ImageDTO();
                            dto.setId(image.getId());
                            dto.setExceptionStatus(image.getExceptionStatus());
                            dto.setExceptionInfo(image.getExceptionInfo());
                            dto.setWarningInfo(image.getWarningInfo());
                            return dto;
                        }).collect(Collectors.toList());
                        this.simpMessagingTemplate.convertAndSend("/topic/checkExcepAndWarn/bill/" + billCode, dtos);
                    }
                    break;
                // 非本公司发票
                case NOT_SElF_COMPANY_TICKET:
                    // The batch number is published on a topic keyed by billCode.
                    String billBatchNo = notice.getString("batchNo");
                    this.simpMessagingTemplate.convertAndSend("/topic/BillBatchNo/" + billCode, billBatchNo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions from the service or the send are swallowed here, so they do not reach the
            // listener container.
            logger.error("异常预警通知处理失败", e);
        }
    }

}
