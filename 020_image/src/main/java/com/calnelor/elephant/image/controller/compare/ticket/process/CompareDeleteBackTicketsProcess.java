/*
 * Deletes compare images and their tickets by image id within the current user's tenant, after
 * checking that the id list is not empty. The service's boolean result is returned as the response
 * data with a success message.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.DeleteBackTicketsRequest;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CompareDeleteBackTicketsProcess extends AbstractProcess<DeleteBackTicketsRequest,Boolean> {

    private static final Logger log  = LoggerFactory.getLogger(CompareDeleteBackTicketsProcess.class);

    private final CompareBillImageTicketService compareBillImageTicketService;

    @Override
    protected void check(DeleteBackTicketsRequest request) throws ValidationException {
        // Keeps the base class validation and adds the image id check after it.
        super.check(request);
        checkEmpty(request.getImageIds(), "imageId不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(DeleteBackTicketsRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The tenant comes from the logged-in user, and the delete covers every id in the request
        // in a single service call.
        boolean result = compareBillImageTicketService.deleteImageAndTicketByImageIds(user.getTenantId(), request.getImageIds());
        return CommonResponse.ok("成功", result);
    }

    public CompareDeleteBackTicketsProcess(CompareBillImageTicketService compareBillImageTicketService) {
        this.compareBillImageTicketService = compareBillImageTicketService;
    }
}
