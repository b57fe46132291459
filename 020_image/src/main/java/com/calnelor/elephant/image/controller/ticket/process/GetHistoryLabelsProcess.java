/*
 * Returns the current user's label history from the label service, ordered by creation time. check
 * only runs ValidateUtils.validate on the request. process takes the user from the security
 * context and passes the user id and a limit to the service.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetHistoryLabelsRequest;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.imagesaas.entity.SystemLabelsHistory;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Optional;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取历史标签
 */
@Dispatch(isDefault = true)
@Service
public class GetHistoryLabelsProcess extends AbstractProcess<GetHistoryLabelsRequest, List<SystemLabelsHistory>> {

    @Autowired
    private SystemLabelService systemLabelService;

    @Override
    protected void check(GetHistoryLabelsRequest request) throws ValidationException {

        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<List<SystemLabelsHistory>> process(GetHistoryLabelsRequest request) throws RuntimeException {

        // History is queried by the user id, not the tenant id used by the other processes here.
        // Only a null limit is replaced by the default. A value such as 0 or -5 is passed to the
        // service as it is.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // 默认100条历史数据
        return CommonResponse.ok("成功", systemLabelService.listSystemLabelsHistoryOrderCreateTime(
                authorizedUser.getId(), Optional.ofNullable(request.getLimit()).orElse(100)));
    }
}
