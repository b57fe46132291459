/*
 * Answers return-log entries as DTOs, all within the current tenant. When an image id is given,
 * only that image's entries are answered. Otherwise the answer is the bill's own entries followed
 * by those of each of its images. check demands at least one of image id and bill code.
 */
package com.calnelor.elephant.wilmar.image.controller.imagereturn.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetImageReturnLogListRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageReturnDTO;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageReturnEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The return log of one image, or of a bill and every image of it when no image id is given (an
 * image's own return is logged under its id, with no bill code).
 */
@Service
public class GetImageReturnLogListProcess extends AbstractProcess<GetImageReturnLogListRequest, List<ImageReturnDTO>> {

    @Autowired
    private ImageReturnService imageReturnService;

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(GetImageReturnLogListRequest request) throws ValidationException {
        super.check(request);
        // Either key is enough; when both are given, process uses the image id and ignores the
        // bill code.
        if (ValidatorUtil.isEmpty(request.getImageId()) && ValidatorUtil.isEmpty(request.getBillCode())) {
            throw new ValidationException("影像ID【imageId】和单据号【billCode】不能都为空");
        }
    }

    @Override
    protected CommonResponse<List<ImageReturnDTO>> process(GetImageReturnLogListRequest request) throws RuntimeException {
        Long tenantId = UserInfoHolder.get().getTenantId();
        // In the bill-code branch the returned list is appended to below, so that branch relies on
        // the service returning a mutable list.
        List<ImageReturnEntity> logs = ValidatorUtil.isNotEmpty(request.getImageId())
                ? imageReturnService.selectImageBackByImageId(tenantId, request.getImageId())
                : imageReturnService.selectImageBackByBillCode(tenantId, request.getBillCode());
        // Each image costs one more query; for example, a bill with 20 images makes 1 + 1 + 20 =
        // 22 service calls.
        if (ValidatorUtil.isEmpty(request.getImageId())) {
            imageService.selectImageByBillCode(tenantId, request.getBillCode())
                    .forEach(image -> logs.addAll(imageReturnService.selectImageBackByImageId(tenantId, image.getId())));
        }
        return CommonResponse.ok("成功", logs.stream().map(log -> {
            ImageReturnDTO dto = new ImageReturnDTO();
            // Properties are copied by matching name and type, so entity fields that the DTO lacks
            // are not returned.
            BeanUtils.copyProperties(log, dto);
            return dto;
        }).collect(Collectors.toList()));
    }
}
