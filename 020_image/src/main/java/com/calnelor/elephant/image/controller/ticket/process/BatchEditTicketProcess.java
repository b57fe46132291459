/*
 * Applies one set of edit contents to a batch of tickets by id. check rejects an empty id list,
 * empty edit contents, or more than 50 ids before process runs. process then requires a logged-in
 * user and issues a single multi-row update tagged with the ticket entity code.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BatchEditRequest;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BatchEditTicketProcess extends AbstractProcess<BatchEditRequest, Boolean> {

    private final TicketService ticketService;

    @Override
    protected void check(BatchEditRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getEditContents())) {
            throw  new ValidationException("编辑内容不能为空");
        }
        //单证数量不超过50个
        if(CollectionUtils.size(request.getTicketIds()) > 50){
            // The limit is inclusive, so 50 ids pass and 51 are rejected.
            throw  new ValidationException("单证不能超过50个");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(BatchEditRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆.");
        }
        // The same edit contents go to every listed ticket in one call.
        Integer updated = ticketService.updateMulti(request.getTicketIds(), request.getEditContents(),
                EntityMeta.Ticket.code());
        // Only zero updated rows counts as a failure, so updating 3 of 5 requested tickets still
        // reports success.
        if (updated == 0) {
            return CommonResponse.failed("编辑失败.");
        }
        return CommonResponse.ok("编辑成功.");
    }
}
