/*
 * Re-sends the tickets of a list of images by calling the compare service's syncTicket once per
 * image id, for the current user's tenant. The request is typed as BaseRequest so that either of
 * two request classes can be handled.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketsRequest;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 重新下发: hands the tickets of the given images (imageIds) on again; the compare service's syncTicket
 * refuses to send audit data on.
 */
@Service
public class CompareReSendTicketProcess extends AbstractProcess<BaseRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected CommonResponse<Boolean> process(BaseRequest request) throws RuntimeException {
        // The image ids come from whichever of the two request classes was sent; any other
        // BaseRequest yields null.
        List<Long> imageIds = request instanceof ReSendTicketsRequest ? ((ReSendTicketsRequest) request).getImageIds()
                : request instanceof ReSendTicketRequest ? ((ReSendTicketRequest) request).getImageIds() : null;
        // A missing or empty list gets a failed response instead of a ValidationException, because
        // this class has no check override to catch it earlier.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return CommonResponse.failed("imageId不能为空");
        }
        Long tenantId = UserInfoHolder.get().getTenantId();
        // Images are synced one at a time in list order. If one call throws, the images before it
        // have already been sent and the rest are not.
        imageIds.forEach(imageId -> billImageTicketService.syncTicket(tenantId, imageId));
        return CommonResponse.ok("成功", true);
    }
}
