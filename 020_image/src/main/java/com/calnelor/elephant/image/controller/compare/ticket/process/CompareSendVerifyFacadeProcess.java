/*
 * Starts a comparison verify task for one ticket and then refreshes that ticket's exception and
 * warning fields. check demands a ticketId. process loads the base ticket, refuses it when missing
 * or already in checking status, requires a logged-in user and fetches the full ticket row as a
 * map. That map, with the tenant and user, goes into a COMPARE_VERIFY task context. The row is
 * read again after the task call. When the exception and warning check reports changed fields,
 * they are written back, and the image's exception and warning data is updated if a row changed.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * @description: 直接发送验真
 */
@Service
@AllArgsConstructor
public class CompareSendVerifyFacadeProcess extends AbstractProcess<SendVerifyRequest, Boolean> {

    /**
     * The final fields are filled through the Lombok all-args constructor, which Spring uses for
     * injection.
     */
    private final CompareTicketService ticketService;

    private final CompareBillImageTicketService billImageTicketService;

    private final RabbitmqUtils rabbitmqUtils;

    private final TaskFacade taskFacade;

    @Override
    protected void check(SendVerifyRequest request) throws ValidationException {
        super.check(request);

        // Every later lookup keys on ticketId, so an empty value is rejected before any query.
        if (ValidatorUtil.isEmpty(request.getTicketId())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(SendVerifyRequest request) throws RuntimeException {

        //查询单证信息
        TicketEntity entity = ticketService.selectBaseTicketById(request.getTicketId());
        // A ticket that cannot be found is answered as a failed response, not an exception.
        if (null == entity) {
            return CommonResponse.failed("没有找到可操作的数据.");
        }
        // A ticket whose checkStatus equals the CHECKING code is refused, which keeps a second
        // verify from starting while one is running. A null status does not match, so such a
        // ticket goes ahead.
        if (CheckStatusEnum.CHECKING.getCode().equals(entity.getCheckStatus())) {
            return CommonResponse.failed("发票已处于验真中，请稍后重试.");
        }

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The user is checked only after the ticket lookups, so a missing ticket is reported as
        // failed even when no one is logged in.
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆.");

        // Fetches the full row as a map by the CompareTicket entity code, the ticket's ticketCode
        // and the request's ticketId. The row's "id" value read next is the id the later update
        // targets.
        Map<String, Object> entityMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), entity.getTicketCode(), request.getTicketId());
        if (null == entityMap) {
            return CommonResponse.failed("没有找到可操作的数据.");
        }

        //启动验真任务
        Long ticketId = Long.valueOf(entityMap.get("id").toString());
        // The context carries the whole row map plus the tenant, user id and user name, so the
        // task works from this snapshot and not from the id alone.
        ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder()
                .tenantId(authorizedUser.getTenantId())
                .ticketMap(entityMap)
                .userId(authorizedUser.getId())
                .userName(authorizedUser.getUsername())
                .build());
        // The row is read again after the task call, so the exception and warning check sees the
        // state left by initiate rather than the earlier snapshot.
        taskFacade.initiate(TaskTypeEnum.COMPARE_VERIFY, context);

        // If the re-read finds nothing, the exception and warning refresh is skipped, but the
        // response is still success.
        entityMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), entity.getTicketCode(), request.getTicketId());
        if (null != entityMap) {
            // The row is converted to JSON for the check. The returned JSON holds the fields to
            // write back.
            JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(authorizedUser.getTenantId(), BeanUtils.convertJSON(entityMap));
            // A null or empty result means nothing changed, so no update is issued.
            if (null != updateJson && updateJson.size() > 0) {
                Map<String, Object> updateMap = new HashMap<>();
                // The JSON entries are copied into a plain HashMap because updateTicketByParam
                // takes a Map of column values.
                updateJson.entrySet().forEach(r -> updateMap.put(r.getKey(), r.getValue()));
                Integer count = ticketService.updateTicketByParam(ticketId, entity.getTicketCode(), updateMap);
                // The image-level exception and warning data is refreshed only when at least one
                // ticket row was updated.
                if (count > 0) {
                    //更新图片异常和预警数据
                    billImageTicketService.updateImageExceWarnData(authorizedUser.getTenantId(), entity.getImageId());
                }
            }
        }

        // Success means the task was initiated; it does not depend on whether any exception or
        // warning fields were written.
        return CommonResponse.ok("发送验真成功.");
    }

    /**
     * Builds a check-exception-and-warning notice carrying the tenant, the creating user and the
     * bill code. It is published with the tenant code as a message header.
     */
    private void sendWebScoket(IAuthorizedUser authorizedUser, String billCode) {
        JSONObject mqMessage = new JSONObject();
        mqMessage.put("noticeType", WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
        mqMessage.put("tenantId", authorizedUser.getTenantId());
        mqMessage.put("source", "发送验真完成");
        mqMessage.put("createUserId", authorizedUser.getId());
        mqMessage.put("billCode", billCode);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", authorizedUser.getTenantCode());
        // Sent through a topic exchange under the name "compareWebsocketNoticeQueue", with the
        // headers map passed alongside the JSON body.
        rabbitmqUtils.sendByTopicExchange("compareWebsocketNoticeQueue", mqMessage, headers);
    }
}
