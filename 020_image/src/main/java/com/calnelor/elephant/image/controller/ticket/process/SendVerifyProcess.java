/*
 * Sends one ticket for verification and writes the outcome back onto it. The ticket ID is
 * required, the ticket is loaded and refused if already checking, then reloaded as a field map.
 * The verification service returns the fields to update. Any exception and warning fields are
 * merged into them before one ticket update, and a successful update refreshes the linked image's
 * exception data.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SendVerifyProcess extends AbstractProcess<SendVerifyRequest, Boolean> {

    @Autowired
    private TicketService ticketService;
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private MQUtils rabbitmqUtils;

    @Override
    protected void check(SendVerifyRequest request) throws ValidationException {
        super.check(request);
        // Runs after the base validation, so an empty ticketId stops the request before process is
        // reached.
        if (ValidatorUtil.isEmpty(request.getTicketId())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(SendVerifyRequest request) throws RuntimeException {
        TicketEntity entity = ticketService.selectBaseTicketById(request.getTicketId());
        if (null == entity) return CommonResponse.failed("没有找到可操作的数据.");
        // A ticket already in the checking status is refused, so verification is not started twice
        // for it.
        if (CheckStatusEnum.CHECKING.getCode().equals(entity.getCheckStatus())) return CommonResponse.failed("发票已处于验真中，请稍后重试.");
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Throws instead of returning a failed response, since the tenant and user IDs are needed
        // by every service call below.
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆.");
        Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket", entity.getTicketCode(), request.getTicketId());
        if (null == entityMap) return CommonResponse.failed("没有找到可操作的数据.");

        Map<String, Object> updateMap = billImageTicketService.checkedVerify(authorizedUser.getTenantId(),
                entity.getTicketCode(), entityMap, authorizedUser.getId(), authorizedUser.getUsername());
        // With an empty update map nothing is written, and the success response below is still
        // returned.
        if(updateMap.size()>0){
            // A non-empty map without check_status counts as a failure, and its check_remark text
            // becomes the failure message.
            if(updateMap.get("check_status")==null) return CommonResponse.failed(updateMap.get("check_remark").toString());
            // The row ID to update comes from the loaded map, not from the request.
            Long ticketId = Long.valueOf(entityMap.get("id").toString());

            JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(authorizedUser.getTenantId(),
                    BeanUtils.convertJSON(entityMap));
            if (null != updateJson && updateJson.size() > 0) {
                // Exception and warning fields overwrite same-named keys from the verification
                // result before the single update.
                updateJson.entrySet().forEach(r -> updateMap.put(r.getKey(), r.getValue()));
            }
            Integer count = ticketService.updateTicketByParam(ticketId, entity.getTicketCode(), updateMap);
            // The image's exception and warning data is refreshed only when at least one ticket
            // row was updated.
            if (count > 0) {
                billImageTicketService.updateImageExceWarnData(authorizedUser.getTenantId(), entity.getImageId());
            }

        }

        return CommonResponse.ok("发送验真成功.");
    }
    /**
     * Builds a check-exception-and-warning notice carrying the tenant, user and bill code. It
     * passes the notice to sendByTopicExchange under the websocket notice queue name, with the
     * tenant code as a header.
     */
    private void sendWebScoket(IAuthorizedUser authorizedUser, String billCode){
        JSONObject mqMessage = new JSONObject();
        mqMessage.put("noticeType", WebsocketNoticeTypeEnum.CHECK_EXCEPTION_AND_WARNING.getCode());
        mqMessage.put("tenantId", authorizedUser.getTenantId());
        mqMessage.put("source", "发送验真完成");
        mqMessage.put("createUserId", authorizedUser.getId());
        mqMessage.put("billCode", billCode);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", authorizedUser.getTenantCode());
        rabbitmqUtils.sendByTopicExchange("image_websocketNoticeQueue_v2",  mqMessage, headers);
    }
}
