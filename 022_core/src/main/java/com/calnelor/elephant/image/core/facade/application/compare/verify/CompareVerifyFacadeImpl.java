/*
 * Receives verification results for compare tickets and either forwards each one to a queue or
 * processes it at once. handleVerifyResult parses the message, and when the raw text is larger
 * than the configured limit it calls saveVerifyResult directly instead of sending to the named
 * queue. saveVerifyResult validates the result and loads the compare ticket by its verification
 * task id. It then sets the tenant context and hands the result to a tenant-dispatched
 * VerifyResultService unless the ticket has timed out. Finally it sends a warning-queue message
 * and removes the task from the compare-verify queue, while the finally block clears the context
 * and releases the per-task Redis lock.
 */
package com.calnelor.elephant.image.core.facade.application.compare.verify;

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
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CompareVerifyFacadeImpl implements CompareVerifyFacade {

    private final TaskFacade taskFacade;

    private final ContextService contextService;

    private final BeanDispatcher beanDispatcher;

    private final MQUtils rabbitmqUtils;

    private final VerifyRepository verifyRepository;

    private final VerifyResultService verifyResultService;

    private final RedisUtils redisUtils;

    /**
     * Limit in bytes (default 65536), compared with message.getBytes().length, which encodes with
     * the platform default charset.
     */
    @Value("${image.ali.rabbit.maxMessageSize:65536}")
    private Long mqMaxMessageSize;

    @Override
    public void handleVerifyResult(String mqName, String message, Map<String, Object> headers) {
        VerifyResultResponse verifyResult = JSONObject.parseObject(message, VerifyResultResponse.class);
        // With the default limit, a 70000-byte message is handled synchronously here, while a
        // 1000-byte one is sent to mqName with the caller's headers; the parsed object is sent,
        // not the raw string.
        if(message.getBytes().length > mqMaxMessageSize){
            log.info("分发消息，compare同步处理验真结果");
            saveVerifyResult(verifyResult);
            return;
        }
        log.info("分发消息，compare发送mq：{}",mqName);
        rabbitmqUtils.sendByDirectExchange(mqName, verifyResult, headers);
    }

    @Override
    public void saveVerifyResult(VerifyResultResponse verifyResult) {
        log.info("compare接收到验真结果消息：{}", JSONObject.toJSONString(verifyResult));
        // One key per verification task, for example "image:compareImageVerifyCallback:" followed
        // by the taskId; it is passed to the validator and released in finally.
        String lockKey = String.format("%s:%s","image:compareImageVerifyCallback",verifyResult.getTaskId());
         // Declared outside the try so finally can read it; it stays null if validator throws, and
         // the lock is then released.
         String error=null;
        try {
            //验真结果校验
            error = verifyResultService.validator(verifyResult,lockKey);
            if(ValidatorUtil.isNotEmpty(error)){
                log.error("compare接收到验真结果处理失败：{}", error);
                // Returning on a validation error leaves the task in the queue, and finally skips
                // the lock release because error is set.
                return;
            }
            //按验真taskId查询发票
            Map<String, Object> ticketMap = verifyRepository.selectTicketByCheckTaskId(verifyResult.getTaskId(),
                    EntityMeta.CompareTicket.code());
            if(ValidatorUtil.isEmpty(ticketMap)){
                log.info("compare查询发票信息为空，验真taskId：{}", verifyResult.getTaskId());
                // A task with no matching compare ticket is still removed from the queue, so it is
                // not left pending.
                taskFacade.removeTaskQueue(TaskTypeEnum.COMPARE_VERIFY, verifyResult.getTaskId());
                return;
            }
            JSONObject ticketData = new JSONObject(ticketMap);
            Long tenantId = ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code());
            Integer checkStatus = ticketData.getInteger(EntityMeta.Ticket.CHECK_STATUS.code());
            //租户信息设置上下文
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, tenantId.toString());
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY,
                    ticketData.getString(EntityMeta.Ticket.TENANT_CODE.code()));
            // A null status passes; any status other than CHECKING returns early without removing
            // the task from the queue.
            if(ValidatorUtil.isNotEmpty(checkStatus) && !CheckStatusEnum.CHECKING.getCode().equals(checkStatus)){
                log.warn("compare发票：{}，验真状态：{}，非验真中，不接受重推结果",
                        ticketData.getString(EntityMeta.Ticket.INVOICE_NO.code()),checkStatus);
                return;
            }
            //发票扭转
            if(!verifyResultService.isTimeOut(ticketData)) {
                // The VerifyResultService implementation is chosen per tenantId by the dispatcher.
                beanDispatcher.dispatch(tenantId, VerifyResultService.class)
                        .excuate(tenantId, ticketData, verifyResult);
            }
            //推送告警
            Map<String,Object> paramMap = Maps.newHashMap();
            paramMap.put("ticketId", ticketData.getLong(EntityMeta.Ticket.ID.code()));
            paramMap.put("ticketCode", ticketData.getString(EntityMeta.Ticket.TICKET_CODE.code()));
            paramMap.put("source", ReCalcTicketSourceEnum.TICKET_VERIFY_SOURCE.getName());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode",ticketData.getString(EntityMeta.Ticket.TENANT_CODE.code()));
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare",paramMap, headers);
            //移除队列
            taskFacade.removeTaskQueue(TaskTypeEnum.COMPARE_VERIFY, verifyResult.getTaskId());
        } catch (Exception e) {
            // The exception is swallowed with only its message logged, so the task removal at the
            // end of the try is skipped.
            log.error("compare接收到验真结果处理异常：{}", e.getMessage());
        } finally {
            contextService.clear();
            try {
                if(ValidatorUtil.isEmpty(error)){
                    // The same key serves as both the lock name and the value argument.
                    redisUtils.releaseDistributedLock(lockKey, lockKey);
                }
            } catch (Exception e) {
                log.error("redis unlock failed", e);
            }
        }
    }

}
