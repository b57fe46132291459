/*
 * Returns one image's details for the signed-in user. The entity is looked up by tenant id and
 * image id, and its properties are copied into a new ImageDTO. That DTO is returned with a success
 * message.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像详情查询处理类
 */
@Service
public class CompareGetImageDetailProcess extends AbstractKeyProcess<Long, BaseRequest, ImageDTO> {

    @Autowired
    private CompareImageService imageService;
    @Override
    protected CommonResponse<ImageDTO> process(Long imageId, BaseRequest request) throws RuntimeException {
        // The tenant id comes from the user context, not from the request, so the request can only
        // choose the image id.
        IAuthorizedUser authorizedUser= UserInfoHolder.get();
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        ImageDTO dto = new ImageDTO();
        BeanUtils.copyProperties(entity, dto);
        return CommonResponse.ok("成功", dto);
    }
}
