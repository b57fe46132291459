/*
 * Starts verification tasks for tickets of the current user's tenant, either one ticket or a list.
 * A single ticketId is handled on the request thread. It loads the ticket, refuses one whose
 * status is checking, initiates a VERIFY task, then re-reads the ticket to recompute its exception
 * and warning fields. A list of ticketIds is first filtered against short-lived Redis markers
 * keyed by tenant and ticket. The remaining tickets are then processed the same way on
 * batchVerifyThreadPool, with the tenant code copied into the context service for that worker
 * thread.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class SendVerifyFacadeProcess extends AbstractProcess<SendVerifyRequest, Boolean> {

    private final TicketService ticketService;
    private final BillImageTicketService billImageTicketService;
    private final RabbitmqUtils rabbitmqUtils;
    private final TaskFacade taskFacade;
    /**
     * Runs sendBatch. process returns its response without waiting for this pool's work to finish.
     */
    private final ExecutorService batchVerifyThreadPool;
    /**
     * Holds the per-ticket markers, keyed "verify:<tenantId>:<ticketId>" with value 1, that stop a
     * ticket from being batch-sent again while the marker lives.
     */
    private final RedisUtils redisUtils;
    /**
     * Carries the tenant code into the pool thread, where the request's own context is not set.
     */
    private final ContextService contextService;

    @Override
    protected void check(SendVerifyRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getTicketId()) && ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(SendVerifyRequest request) throws RuntimeException {

        // 个人模式的单独验真
        if (null != request.getTicketId()) {
            // ticketId takes precedence: when both fields are set, ticketIds is ignored.
            return sendSingleVerify(request.getTicketId());
        }

        if (CollectionUtils.isNotEmpty(request.getTicketIds())) {
            // 批量验真
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            if (null == authorizedUser) {
                logger.warn("个人单证批量验真 获取用户信息为空");
                throw new ValidationException("获取用户信息为空，请重新登陆.");
            }
            final String prefix = "verify:" + authorizedUser.getTenantId();
            // 跳过缓存中仍存在（近期已发过验真）的单证
            request.getTicketIds().removeIf(id -> {
                final String cacheKey = prefix + ":" + id;
                return null != get(cacheKey);
            });
            if (CollectionUtils.isEmpty(request.getTicketIds())) {
                // Every selected ticket still had a marker, so nothing is queued and the reply is
                // still ok.
                return CommonResponse.ok("选中的票10秒内已发过验真，请稍后重试!");
            }
            final String tenantCode = authorizedUser.getTenantCode();
            // The returned future is not kept, so nothing here observes the batch's outcome.
            CompletableFuture.runAsync(() -> {
                try {
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
                    sendBatch(prefix, request.getTicketIds(),authorizedUser);
                }finally {
                    // Clearing in finally keeps this pooled thread from carrying the tenant code
                    // into the next task it runs.
                    contextService.clear();
                }
            }, batchVerifyThreadPool);
            return CommonResponse.ok("发送批量验真成功!");
        }

        // Reached only when ticketId is null and ticketIds is null or empty, which check is meant
        // to reject.
        return CommonResponse.ok("发送验真成功.");
    }

    /**
     * Only tickets returned by the tenant-scoped lookup are processed; requested ids it does not
     * return are skipped without a log.
     */
    public void sendBatch(final String prefix, final List<Long> ticketIds, final IAuthorizedUser user) {
        final List<Ticket> ticketEntities = ticketService.selectTicketListByIds(user.getTenantId(), ticketIds);
        if (CollectionUtils.isEmpty(ticketEntities)) {
            logger.info("个人单证批量验真 未查到有效单证[{}]", ticketIds);
            return;
        }
        for (Ticket entity : ticketEntities) {
            Map<String, Object> entityMap = entity.toOQSMap();
            if (null == entityMap) {
                logger.warn("个人单证批量验真 没有找到可操作的数据 单证[{}]", entity.getId());
                continue;
            }
            String cacheKey = prefix + ":" + entity.getId();
            // The marker is written before the task starts, so a repeat request inside the window
            // skips this ticket even if the steps below throw.
            try {
                // 缓存
                set(cacheKey);
                // 开始验真任务
                ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder()
                        .tenantId(user.getTenantId())
                        .ticketMap(entityMap)
                        .userId(user.getId())
                        .userName(user.getUsername())
                        .build());
                // The verify task receives the ticket map and user details through the
                // ProcessContext built just above.
                taskFacade.initiate(TaskTypeEnum.VERIFY, context);

                // 校验票的处理，修改发票主表的检查异常和预警
                Ticket ticket = ticketService.selectTicketById(entity.getId());
                // The ticket is re-read by id after the task is initiated, and the exception and
                // warning check runs on that copy rather than on entity.
                if (null != ticket) {
                    JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(user.getTenantId(), BeanUtils.convertJSON(ticket.toOQSMap()));
                    // Only a non-empty result is written; its entries are copied into a plain map
                    // for updateTicketByParam.
                    if (null != updateJson && updateJson.size() > 0) {
                        Map<String, Object> updateMap = new HashMap<>();
                        updateJson.forEach(updateMap::put);
                        Integer count = ticketService.updateTicketByParam(entity.getId(), entity.getTicketCode(), updateMap);
                        // The image's exception and warning data is refreshed only when at least
                        // one ticket row was updated.
                        if (count > 0) {
                            billImageTicketService.updateImageExceWarnData(user.getTenantId(), entity.getImageId());
                        }
                    }
                }

                logger.info("个人单证批量验真 单证[{}]发送成功", entity.getId());
            } catch (Exception e) {
                // Catching per ticket keeps one failure from stopping the rest of the batch.
                logger.info("个人单证批量验真 单证[{}]验真异常[{}]", entity.getId(), e.getMessage(), e);
            }
        }
    }

    /**
     * Answers with failed responses for a missing or busy ticket, but throws when no user is
     * logged in.
     */
    private CommonResponse<Boolean> sendSingleVerify(Long requestTicketId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆.");
        }

        List<Ticket> entities = ticketService.selectTicketListByIds(authorizedUser.getTenantId(), Collections.singletonList(requestTicketId));
        if (CollectionUtils.isEmpty(entities) || null == entities.get(0)) {
            return CommonResponse.failed("没有找到可操作的数据.");
        }
        Ticket entity = entities.get(0);
        // This status guard exists only here; the batch path relies on the Redis marker instead.
        if (CheckStatusEnum.CHECKING.getCode().equals(entity.getCheckStatus())) {
            return CommonResponse.failed("发票已处于验真中，请稍后重试.");
        }

        Map<String, Object> entityMap = entity.toOQSMap();
        if (null == entityMap) {
            return CommonResponse.failed("没有找到可操作的数据.");
        }
        // The update below uses this id taken from the map, while the re-read uses entity.getId().
        Long ticketId = Long.valueOf(entityMap.get("id").toString());
        ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder()
                .tenantId(authorizedUser.getTenantId())
                .ticketMap(entityMap)
                .userId(authorizedUser.getId())
                .userName(authorizedUser.getUsername())
                .build());
        taskFacade.initiate(TaskTypeEnum.VERIFY, context);

        // 校验票的处理，修改发票主表的检查异常和预警
        Ticket ticket = ticketService.selectTicketById(entity.getId());
        if (null != ticket) {
            JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(authorizedUser.getTenantId(), BeanUtils.convertJSON(ticket.toOQSMap()));
            if (null != updateJson && updateJson.size() > 0) {
                Map<String, Object> updateMap = new HashMap<>();
                updateJson.forEach(updateMap::put);
                Integer count = ticketService.updateTicketByParam(ticketId, entity.getTicketCode(), updateMap);
                if (count > 0) {
                    billImageTicketService.updateImageExceWarnData(authorizedUser.getTenantId(), entity.getImageId());
                }
            }
        }

        return CommonResponse.ok("发送验真成功.");
    }

    /**
     * Publishes a notice carrying type, tenant, creator and bill code, with the tenant code as a
     * message header, through the topic exchange helper under the name "websocketNoticeQueue".
     */
    private void sendWebScoket(IAuthorizedUser user, String billCode) {
        JSONObject mqMessage = new JSONObject();
        mqMessage.put("noticeType", WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
        mqMessage.put("tenantId", user.getTenantId());
        mqMessage.put("source", "发送验真完成");
        mqMessage.put("createUserId", user.getId());
        mqMessage.put("billCode", billCode);

        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", user.getTenantCode());

        rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage, headers);
    }

    /**
     * Any Redis error is logged and treated as "no marker", so the ticket is not skipped.
     */
    private Object get(String cacheKey) {
        try {
            return redisUtils.get(cacheKey);
        } catch (Exception e) {
            logger.error("个人单证批量验真 查询缓存异常", e);
            return null;
        }
    }

    /**
     * Stores value 1 with a lifetime of 10 in RedisUtils' unit; the reply text speaks of 10
     * seconds. A failed write is only logged, leaving the ticket open to an immediate repeat.
     */
    private void set(String cacheKey) {
        try {
            redisUtils.set(cacheKey, 1, 10L);
        } catch (Exception e) {
            logger.error("个人单证批量验真 设置缓存异常", e);
        }
    }

    /**
     * Spring injects all seven collaborators through this constructor.
     */
    public SendVerifyFacadeProcess(TicketService ticketService, BillImageTicketService billImageTicketService, RabbitmqUtils rabbitmqUtils, TaskFacade taskFacade, ExecutorService batchVerifyThreadPool, RedisUtils redisUtils, ContextService contextService) {
        super();
        this.ticketService = ticketService;
        this.billImageTicketService = billImageTicketService;
        this.rabbitmqUtils = rabbitmqUtils;
        this.taskFacade = taskFacade;
        this.batchVerifyThreadPool = batchVerifyThreadPool;
        this.redisUtils = redisUtils;
        this.contextService = contextService;
    }
}
