/*
 * Takes an image id as the key and calls CompareImageService.unCoverImage with it and the current
 * user's tenant id, returning the service's boolean in a successful response.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareResetImageProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Override
    protected CommonResponse<Boolean> process(Long imageId, BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        boolean result = imageService.unCoverImage(authorizedUser.getTenantId(), imageId);
        // The response is always ok; a false result from the service is carried as the data, not
        // turned into a failure.
        return CommonResponse.ok("成功", result);
    }
}
