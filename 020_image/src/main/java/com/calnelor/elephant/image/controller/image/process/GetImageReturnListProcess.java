/*
 * Lists the images of a bill that carry a return mark in the current user's tenant, as ImageDTOs:
 * check requires a bill code, and process passes the bill code and the optional return reason to
 * ImageService, then copies each returned entity into a new DTO.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetImageReturnListRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The returned images of a bill, optionally only those returned for one reason.
 */
@Service
public class GetImageReturnListProcess extends AbstractProcess<GetImageReturnListRequest, List<ImageDTO>> {

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(GetImageReturnListRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getBillCode())) {
            throw new ValidationException("单据号【billCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<ImageDTO>> process(GetImageReturnListRequest request) throws RuntimeException {
        Long tenantId = UserInfoHolder.get().getTenantId();
        // The return reason goes to ImageService exactly as given, so a null reason is also passed
        // on; the resulting list keeps the order the service returns.
        return CommonResponse.ok("成功", imageService.selectReturnImagesByBillCode(tenantId, request.getBillCode(), request.getReturnReason())
                .stream().map(image -> {
                    ImageDTO dto = new ImageDTO();
                    // BeanUtils.copyProperties copies only properties that have the same name and
                    // a compatible type on both sides, so DTO fields with no matching entity
                    // property stay at their defaults.
                    BeanUtils.copyProperties(image, dto);
                    return dto;
                }).collect(Collectors.toList()));
    }
}
