/*
 * Re-sends verification for each selected ticket and counts how each one ends up. The ticket ids
 * are checked for emptiness before processing. Each ticket is loaded, filtered by check status,
 * and passed with its detail row to checkedVerify. The resulting update map is written back, and
 * when a row changed, a message goes to "checkTicketExceWarnQueue". The reply is a summary text
 * built from three counters.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BatchSendVerifyRequest;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchSendVerifyProcess extends AbstractProcess<BatchSendVerifyRequest , Boolean> {

    @Autowired
    private TicketService ticketService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(BatchSendVerifyRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getTicketIds(), "单证ID集合不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BatchSendVerifyRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆.");
        }

        // A one-element-per-counter array is used because the lambda below cannot reassign local
        // variables, but it can change array slots. Slot 0 counts sent, slot 1 failed and slot 2
        // not needed. Every path increments exactly one slot, so for 5 ids with 2 sent, 1 missing
        // and 2 not in FAILED state, the counts are 2, 1 and 2.
        Integer[] num = {0,0,0};
        request.getTicketIds().forEach(r -> {
            TicketEntity entity = ticketService.selectBaseTicketById(r);
            if (null == entity ) {
                num[1]++;
                return;
            }
            // Only tickets whose check status equals FAILED are sent again; every other status
            // counts as not needed.
            if (!CheckStatusEnum.FAILED.getCode().equals(entity.getCheckStatus())) {
                num[2]++;
                return;
            }

            // 查询详细信息
            Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket", entity.getTicketCode(), r);
            if (null == entityMap) {
                num[1]++;
                return;
            }
            Map<String, Object> updateMap = billImageTicketService.checkedVerify(authorizedUser.getTenantId(), entity.getTicketCode(), entityMap,
                            authorizedUser.getId(), authorizedUser.getUsername());
            // Check statuses from the update map are compared through toString, so a numeric and a
            // string code both match.
            if (ValidatorUtil.isEmpty(updateMap) || ValidatorUtil.isEmpty(updateMap.get("check_status"))) {
                num[1]++;
                return;
            }
            if (CheckStatusEnum.NOT_CHECK.getCode().toString().equals(updateMap.get("check_status").toString())) {
                num[2]++;
                return;
            }
            if (CheckStatusEnum.DEFAULT.getCode().toString().equals(updateMap.get("check_status").toString())) {
                num[1]++;
                return;
            }
            // The update and the queue message use the detail row's id; the id from the request is
            // only used to find it.
            Long ticketId = Long.valueOf(entityMap.get("id").toString());
            Integer count = ticketService.updateTicketByParam(ticketId, entity.getTicketCode(), updateMap);
            if (count > 0) {
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", ticketId);
                paramMap.put("ticketCode", entity.getTicketCode());
                paramMap.put("source", "批量发送验真计算单证");
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
            }
            // The ticket is counted as sent even when the update changed no row; only the queue
            // message depends on the count.
            num[0]++;
        });
        return CommonResponse.ok("共勾选了" + request.getTicketIds().size() + "条数据，发送验真成功" + num[0] + "条，发送验真失败"
                + num[1] + "条，无需验真" + num[2] + "条.");
    }
}
