/*
 * Re-issues tickets in bulk for the logged-in user's tenant. Each serial number in the request is
 * passed, along with the user's id and name, to myTicketReupload one at a time, in list order.
 * After the loop finishes, a single success response is returned.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.TicketBatchReuploadRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillReuploadService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单证-批量重新下发
 */
@Service
public class TicketBatchReuploadProcess extends AbstractProcess<TicketBatchReuploadRequest,Boolean> {

    @Autowired
    private OpenapiService openapiService;
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;
    @Autowired
    private ImageService imageService;
    @Autowired
    private BillReuploadService billReuploadService;

    @Override
    protected void check(TicketBatchReuploadRequest request) throws ValidationException {
        super.check(request);

        // An empty serial number list is rejected before process runs. The check does not look at
        // individual entries.
        if (ValidatorUtil.isEmpty(request.getSerialNumberList())) {
            throw new ValidationException("参数不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(TicketBatchReuploadRequest request) throws RuntimeException {
        // The user supplies the tenant id, user id and username for every re-issue call, so a
        // missing user stops the whole batch before any call is made.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The calls run one after another in list order. An exception from one call ends the loop,
        // and the serial numbers after it are not processed.
        request.getSerialNumberList().stream().forEach(serialNumber -> {
            billReuploadService.myTicketReupload(authorizedUser.getTenantId(),serialNumber,authorizedUser.getId(),authorizedUser.getUsername());
        });

        // Success is reported only after every serial number has been handled without an
        // exception.
        return CommonResponse.ok("重新下发成功；");
    }
}
