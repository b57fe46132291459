/*
 * Counts a bill's images in the caller's tenant and returns the totals under "all", "warning" and
 * "error". The check step rejects a request without a bill code. Process then reuses one search
 * bean for three paged queries and reads only each page's total.
 */
package com.calnelor.elephant.image.controller.noauth.process;

import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取影像数量（非鉴权）
 *
 */
@Service
public class NoAuthGetImageCountProcess extends AbstractProcess<GetImageListRequest, Map<String, Long>> {

    @Autowired
    private ImageService imageService;


    @Override
    protected void check(GetImageListRequest request) throws ValidationException {
        super.check(request);
        // This runs after the base checks, so process never queries with an empty bill code.
        checkEmpty(request.getBillCode(), "单据CODE不能为空");
    }

    @Override
    protected CommonResponse<Map<String, Long>> process(GetImageListRequest request) throws RuntimeException {
        // The tenant comes from the current user context, not from the request.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        Map<String, Long> result = new HashMap<>();
        ImageSearchBean searchBean = new ImageSearchBean();
        searchBean.setTenantId(authorizedUser.getTenantId());
        searchBean.setBillCode(request.getBillCode());
        // A page size of 1 keeps each query small, since only the total is used.
        searchBean.setPageSize(1);
        Long allCount = imageService.selectImagePage(searchBean).getTotal();
        result.put("all", allCount);
        // The first query ran with no exception status set and so counted every image of the bill.
        // Later calls set the status on the same bean, so this order must stay.
        searchBean.setExceptionStatus(ImageExceptionStatusEnum.WARNING.getCode());
        Long warningCount = imageService.selectImagePage(searchBean).getTotal();
        result.put("warning", warningCount);
        searchBean.setExceptionStatus(ImageExceptionStatusEnum.ERROR.getCode());
        Long errorCount = imageService.selectImagePage(searchBean).getTotal();
        result.put("error", errorCount);
        return CommonResponse.ok("成功", result);
    }
}
