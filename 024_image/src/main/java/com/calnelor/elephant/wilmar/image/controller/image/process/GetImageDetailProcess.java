/*
 * Returns one image's details for the current tenant, keyed by the image ID passed as the process
 * key. The entity from ImageService.selectOne is copied property by property into an ImageDTO and
 * returned with a success message.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetImageDetailProcess extends AbstractKeyProcess<Long, BaseRequest, ImageDTO> {

    @Autowired
    private ImageService imageService;

    @Override
    protected CommonResponse<ImageDTO> process(Long imageId, BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        ImageDTO dto = new ImageDTO();
        // No access URL is built here, unlike the paged list, so the DTO holds only what BeanUtils
        // copies over from the entity.
        BeanUtils.copyProperties(entity, dto);
        return CommonResponse.ok("成功", dto);
    }
}
