/*
 * Looks up the return records of one image, or of every image of a bill when no image ID is given,
 * within the caller's tenant, and answers them as DTOs. check rejects a request that has neither
 * key. process prefers the image ID when both are present.
 */
package com.calnelor.elephant.image.controller.noauth.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetImageReturnLogListRequest;
import com.calnelor.elephant.image.client.model.ImageReturnDTO;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.repository.model.ImageReturnEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取图片退回记录列表（非鉴权）：一张影像的退回记录，未给影像ID时为单据下所有影像的退回记录
 */
@Service
public class NoAuthGetImageReturnLogListProcess extends AbstractProcess<GetImageReturnLogListRequest, List<ImageReturnDTO>> {

    @Autowired
    private ImageReturnService imageReturnService;

    @Override
    protected void check(GetImageReturnLogListRequest request) throws ValidationException {
        super.check(request);
        // A request needs only one of the two keys; when it carries both, process uses the image
        // ID and ignores the bill code.
        if (ValidatorUtil.isEmpty(request.getImageId()) && ValidatorUtil.isEmpty(request.getBillCode())) {
            throw new ValidationException("影像ID【imageId】和单据号【billCode】不能都为空");
        }
    }

    @Override
    protected CommonResponse<List<ImageReturnDTO>> process(GetImageReturnLogListRequest request) throws RuntimeException {
        // The tenant comes from the login context, not from the request, so both lookups are
        // scoped to the caller's tenant.
        Long tenantId = UserInfoHolder.get().getTenantId();
        List<ImageReturnEntity> logs = ValidatorUtil.isNotEmpty(request.getImageId())
                ? imageReturnService.selectImageBackByImageId(tenantId, request.getImageId(), null)
                : imageReturnService.selectImageBackByBillCode(tenantId, request.getBillCode(), null);
        // Spring's BeanUtils.copyProperties copies each property whose name and type match from
        // entity to DTO; DTO fields with no counterpart keep their defaults, and no records give
        // an empty list.
        return CommonResponse.ok("成功", logs.stream().map(log -> {
            ImageReturnDTO dto = new ImageReturnDTO();
            BeanUtils.copyProperties(log, dto);
            return dto;
        }).collect(Collectors.toList()));
    }
}
