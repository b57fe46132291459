/*
 * Accepts BaseRequest, so both the ReSendTicketsRequest and ReSendTicketRequest shapes can reach
 * it. The image IDs are taken from whichever arrived and passed to syncTicket for the caller's
 * tenant.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketsRequest;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 重新下发: hands the tickets of the given images (imageIds) on again.
 */
@Service
public class ReSendTicketProcess extends AbstractProcess<BaseRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected CommonResponse<Boolean> process(BaseRequest request) throws RuntimeException {
        // Any other request type yields null here.
        List<Long> imageIds = request instanceof ReSendTicketsRequest ? ((ReSendTicketsRequest) request).getImageIds()
                : request instanceof ReSendTicketRequest ? ((ReSendTicketRequest) request).getImageIds() : null;
        // No check is overridden, so a null or empty ID list, including one from an unknown
        // request type, becomes a failed response rather than an exception.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return CommonResponse.failed("imageId不能为空");
        }
        // The tenant comes from the login context, not from the request.
        billImageTicketService.syncTicket(UserInfoHolder.get().getTenantId(), imageIds, false);
        return CommonResponse.ok("成功", true);
    }
}
