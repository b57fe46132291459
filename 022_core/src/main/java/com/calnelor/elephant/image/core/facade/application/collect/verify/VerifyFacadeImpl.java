/*
 * Routes verification-result messages and applies each result to its ticket. handleVerifyResult
 * parses the message and either forwards it to a named queue or, when the raw message is over the
 * configured size, calls saveVerifyResult directly. saveVerifyResult validates the result under a
 * per-task key, loads the ticket bound to the task, sets the tenant context, runs the tenant's
 * result service, then queues a warning recalculation and clears the task and cache entries. The
 * tenant context set there is always cleared in finally.
 */
package com.calnelor.elephant.image.core.facade.application.collect.verify;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ReCalcTicketSourceEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.verify.repository.VerifyRepository;
import com.calnelor.elephant.image.core.business.application.collect.verify.service.VerifyResultService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyResultResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.VerifyService;
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * @description: 验证结果外观
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VerifyFacadeImpl implements VerifyFacade {

    private final TaskFacade taskFacade;
    private final ContextService contextService;
    private final BeanDispatcher beanDispatcher;
    private final MQUtils rabbitmqUtils;
    private final VerifyRepository verifyRepository;
    private final VerifyResultService verifyResultService;
    private final RedisUtils redisUtils;
    private final VerifyService verifyService;
    private final ApplicationEventPublisher publisher;

    /**
     * Byte limit above which a message is handled inline rather than queued; defaults to 65536
     * when the property is absent.
     */
    @Value("${image.ali.rabbit.maxMessageSize:65536}")
    private Long mqMaxMessageSize;

    @Override
    public void handleVerifyResult(String mqName, String message, Map<String, Object> headers) {
        // Parsing happens before the size check, so both branches work on the same parsed object.
        VerifyResultResponse verifyResult = JSONObject.parseObject(message, VerifyResultResponse.class);
        // Size is measured in bytes of the default charset, not characters; for example a
        // 70000-byte message exceeds the 65536 default and is saved here instead of being sent.
        if (message.getBytes().length > mqMaxMessageSize) {
            log.info("分发消息，同步处理验真结果");
            saveVerifyResult(verifyResult);
            return;
        }
        log.info("分发消息，发送mq：{}", mqName);
        rabbitmqUtils.sendByDirectExchange(mqName, verifyResult, headers);
    }

    @Override
    public void saveVerifyResult(VerifyResultResponse verifyResult) {
        log.info("接收到验真结果消息：{}", JSONObject.toJSONString(verifyResult));
        // Key has the form image:imageVerifyCallback:<taskId>, so concurrent results for one task
        // share a key.
        final String lockKey = String.format("%s:%s", "image:imageVerifyCallback", verifyResult.getTaskId());
        String error = null;
        try {
            // A non-empty return means the result is rejected; the finally block then skips
            // releasing the key.
            error = verifyResultService.validator(verifyResult, lockKey);
            if (ValidatorUtil.isNotEmpty(error)) {
                log.error("接收到验真结果处理失败：", error);
                return;
            }
            Map<String, Object> ticketMap = verifyRepository.selectTicketByCheckTaskId(verifyResult.getTaskId(), EntityMeta.Ticket.code());
            if (ValidatorUtil.isEmpty(ticketMap)) {
                log.info("查询发票信息为空，验真taskId：{}", verifyResult.getTaskId());
                // A task with no matching ticket is still dequeued so it is not left pending.
                taskFacade.removeTaskQueue(TaskTypeEnum.VERIFY, verifyResult.getTaskId());
                return;
            }
            JSONObject ticketData = new JSONObject(ticketMap);
            Long tenantId = ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code());
            Integer checkStatus = ticketData.getInteger(EntityMeta.Ticket.CHECK_STATUS.code());
            Long ticketId = ticketData.getLong(EntityMeta.Ticket.ID.code());
            // Tenant id and code go into the context before dispatch so tenant-scoped services
            // below can read them.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, tenantId.toString());
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, ticketData.getString(EntityMeta.Ticket.TENANT_CODE.code()));
            // A null status is let through; only a present status other than CHECKING rejects a
            // re-pushed result.
            if (ValidatorUtil.isNotEmpty(checkStatus) && !CheckStatusEnum.CHECKING.getCode().equals(checkStatus)) {
                log.warn("发票：{}，验真状态：{}，非验真中，不接受重推结果", ticketData.getString(EntityMeta.Ticket.INVOICE_NO.code()), checkStatus);
                return;
            }
            // A timed-out ticket skips the tenant-specific processing but still gets the warning
            // message, dequeue and cache clear below.
            if (!verifyResultService.isTimeOut(ticketData)) {
                beanDispatcher.dispatch(tenantId, VerifyResultService.class).excuate(tenantId, ticketData, verifyResult);
            }
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("ticketId", ticketId);
            paramMap.put("ticketCode", ticketData.getString(EntityMeta.Ticket.TICKET_CODE.code()));
            paramMap.put("source", ReCalcTicketSourceEnum.TICKET_VERIFY_SOURCE.getName());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", ticketData.getString(EntityMeta.Ticket.TENANT_CODE.code()));
            // Asks the checkTicketExceWarnQueue consumer to recompute warnings for this ticket,
            // tagged with the verify source and the tenant code header.
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
            taskFacade.removeTaskQueue(TaskTypeEnum.VERIFY, verifyResult.getTaskId());
            verifyService.clearVerifyCacheTag(ticketId);
        } catch (Exception e) {
            log.error("接收到验真结果处理异常：{}", e.getMessage());
        } finally {
            contextService.clear();
            try {
                // error stays null when an exception is thrown before validator returns, so the
                // key is released in that case too.
                if (ValidatorUtil.isEmpty(error)) {
                    redisUtils.releaseDistributedLock(lockKey, lockKey);
                }
            } catch (Exception e) {
                log.error("redis unlock failed", e);
            }
        }
    }

}
