/*
 * Turns collaboration requests into queued messages. Each method builds a body map of identifiers
 * and a header map of tenantCode, source and startTime, then passes both to the injected MQUtils
 * sender with a fixed direct-exchange queue name. The tenant code travels only in the headers,
 * while the tenant id, where present, travels in the body. syncTickets differs by sending one
 * message per image id on the same queue that syncTicket uses.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.google.common.collect.Maps;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.collaboration.CooperationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Component;

/**
 * 协作服务实现
 */
@Component
public class CooperationServiceImpl implements CooperationService {

    /**
     * Shared by all five methods and set only by the constructor.
     */
    private final MQUtils rabbitmqUtils;

    @Override
    public void checkTicketExceWarnAsync(String tenantCode, Long ticketId, String ticketCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        headers.put("source", source);
        // Epoch milliseconds taken when the message is built, so each message carries its own send
        // time.
        headers.put("startTime", System.currentTimeMillis());
        rabbitmqUtils.sendByDirectExchange("image_checkTicketExceWarnQueue_v2", paramMap, headers);
    }

    @Override
    public void reCheckBillTicketAsync(Long tenantId, String tenantCode, String billTypeCode, String billCode, String source) {
        // Sized for the three body entries that follow.
        Map<String, Object> pushMap = Maps.newHashMapWithExpectedSize(3);
        pushMap.put("tenantId", tenantId);
        pushMap.put("billCode", billCode);
        pushMap.put("billTypeCode", billTypeCode);

        Map<String, Object> headers = Maps.newHashMapWithExpectedSize(3);
        headers.put("tenantCode", tenantCode);
        headers.put("startTime", System.currentTimeMillis());
        headers.put("source", source);
        rabbitmqUtils.sendByDirectExchange("image_reCheckBillTicket_v2", pushMap, headers);
    }

    @Override
    public void syncTicket(Long tenantId, String tenantCode, Long imageId, String source) {
        Map<String, Object> pushMap = Maps.newHashMapWithExpectedSize(2);
        pushMap.put("tenantId", tenantId);
        pushMap.put("imageId", imageId);
        Map<String, Object> headers = Maps.newHashMapWithExpectedSize(2);
        headers.put("tenantCode", tenantCode);
        headers.put("source", source);
        headers.put("startTime", System.currentTimeMillis());
        rabbitmqUtils.sendByDirectExchange("image_syncTicket_v2", pushMap, headers);
    }

    @Override
    public void syncTickets(Long tenantId, String tenantCode, List<Long> imageIds, String source) {
        Map<String, Object> headers = Maps.newHashMapWithExpectedSize(2);
        headers.put("tenantCode", tenantCode);
        headers.put("source", source);
        headers.put("startTime", System.currentTimeMillis());

        Map<String, Object> pushMap = Maps.newHashMapWithExpectedSize(2);
        pushMap.put("tenantId", tenantId);

        // A null or empty list sends nothing; otherwise one message goes out per id, e.g. ids [5,
        // 7] produce two messages whose bodies carry imageId 5 and then 7.
        ListUtils.emptyIfNull(imageIds).forEach(imageId -> {
            // The same body map is reused, so only imageId changes between sends; headers,
            // including startTime, are identical for every message in the batch.
            pushMap.put("imageId", imageId);
            rabbitmqUtils.sendByDirectExchange("image_syncTicket_v2", pushMap, headers);
        });
    }

    @Override
    public void syncBillAndTickets(Long tenantId, String tenantCode, String billCode, String billTypeCode, String source) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("tenantId", tenantId);
        map.put("billCode", billCode);
        map.put("billTypeCode", billTypeCode);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        headers.put("source", source);
        headers.put("startTime", System.currentTimeMillis());
        // Sends the same three body keys as reCheckBillTicketAsync but to a different queue.
        rabbitmqUtils.sendByDirectExchange("image_syncBillTicket_v2", map, headers);
    }

    public CooperationServiceImpl(MQUtils rabbitmqUtils) {
        this.rabbitmqUtils = rabbitmqUtils;
    }
}
