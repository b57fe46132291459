/*
 * Scans every bill (type 1) or every ticket (type 2) of the caller's tenant page by page. For each
 * row whose org_id is missing or not positive, it sends one message to syncBillTicketOrgIdQueue.
 * Bills are identified by billCode and tickets by ticketId, and both message kinds carry the
 * tenant id and the type. The response reports how many rows were sent.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetPendingBillTicketOrgIdRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 查找缺少组织id的单据或单证，并推送到队列同步组织id
 */
@Service
public class GetPendingBillTicketOrgIdProcess extends AbstractProcess<GetPendingBillTicketOrgIdRequest, Boolean> {
    @Autowired
    private TicketService ticketService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(GetPendingBillTicketOrgIdRequest request) throws ValidationException {
        // The parent checks run first, then type is required. The value is tested against 1 and 2
        // only in process.
        super.check(request);
        checkEmpty(request.getType(), "type不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(GetPendingBillTicketOrgIdRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        //类型为单据
        if (Constants.NUMBER_ONE.equals(request.getType())) {
            // Bills are fetched 200 per page.
            int pageNo = 1;
            int pageSize = 200;
            // total starts equal to one page size, so the first page is always fetched. It is then
            // replaced by the count the service reports.
            int total = pageNo * pageSize;
            // count is a one-element array because the lambda below cannot reassign a local
            // variable.
            Integer[] count = {0};
            // The loop runs while the page's starting offset is below the total. For total 450:
            // pages 1, 2 and 3 start at 0, 200 and 400, and page 4 would start at 600, so the loop
            // stops. A total of 0 stops it after the first page.
            while ((pageNo - 1) * pageSize < total) {
                Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = baseBillService.getBaseBillList(authorizedUser.getTenantId(), pageNo, pageSize);
                // A Left result ends the scan early, and the response still reports success with
                // the rows sent so far.
                if (either.isLeft()) {
                    break;
                }
                pageNo++;
                total = either.get()._1;
                either.get()._2.stream().forEach(r -> {
                    // org_id counts as missing when it is empty or parses to 0 or less. A
                    // non-numeric value makes Long.valueOf throw.
                    if (!ValidatorUtil.isNotEmpty(r.get("org_id")) || Long.valueOf(r.get("org_id").toString()) <= 0) {
                        count[0]++;
                        Map<String, Object> map = Maps.newHashMap();
                        map.put("tenantId", authorizedUser.getTenantId());
                        map.put("billCode", r.get("bill_code"));
                        map.put("type", request.getType());
                        // Each message is sent as soon as a row matches, so rows sent before a
                        // later failure stay sent.
                        rabbitmqUtils.sendByDirectExchange("syncBillTicketOrgIdQueue", map);
                    }
                });
            }
            return CommonResponse.ok("成功:" + count[0] + "条单据");
        }

        //类型为单证
        if (Constants.NUMBER_TWO.equals(request.getType())) {
            int pageNo = 1;
            // Tickets are fetched 500 per page and follow the same loop rules as bills.
            int pageSize = 500;
            int total = pageNo * pageSize;
            Integer[] count = {0};
            while ((pageNo - 1) * pageSize < total) {
                Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = ticketService.getTicketList(authorizedUser.getTenantId(), pageNo, pageSize);
                if (either.isLeft()) {
                    break;
                }
                pageNo++;
                total = either.get()._1;
                either.get()._2.stream().forEach(r -> {
                    if (!ValidatorUtil.isNotEmpty(r.get("org_id")) || Long.valueOf(r.get("org_id").toString()) <= 0) {
                        count[0]++;
                        Map<String, Object> map = Maps.newHashMap();
                        map.put("tenantId", authorizedUser.getTenantId());
                        // The ticket id is converted to Long before sending, while bills send
                        // bill_code as-is.
                        map.put("ticketId", Long.valueOf(r.get("id").toString()));
                        map.put("type", request.getType());
                        rabbitmqUtils.sendByDirectExchange("syncBillTicketOrgIdQueue", map);
                    }
                });
            }
            return CommonResponse.ok("成功:" + count[0] + "条单证");
        }
        // This is reached only when type is neither 1 nor 2.
        return CommonResponse.failed("type参数不合法【1-单据，2-单证】");
    }
}
