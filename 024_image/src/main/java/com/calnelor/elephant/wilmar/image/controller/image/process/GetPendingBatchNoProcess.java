/*
 * Lists the scan batches that ImageScanBatchService reports as pending for the current user within
 * their tenant. check adds nothing beyond the base request validation, and process rejects a
 * missing login before querying by tenant ID and user ID.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageScanBatchService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageScanBatchEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetPendingBatchNoProcess extends AbstractProcess<BaseRequest, List<ImageScanBatchEntity>> {

    @Autowired
    private ImageScanBatchService imageScanBatchService;

    @Override
    protected void check(BaseRequest request) throws ValidationException {
        super.check(request);
    }

    @Override
    protected CommonResponse<List<ImageScanBatchEntity>> process(BaseRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Both the tenant ID and the user ID are passed, so the result depends on who is logged in
        // and not only on the tenant. The list is returned exactly as the service gives it, with
        // no filtering or mapping.
        List<ImageScanBatchEntity> batchNoList = imageScanBatchService.queryPendingBatchNo(authorizedUser.getTenantId(),
                authorizedUser.getId());

        return CommonResponse.ok("成功", batchNoList);
    }
}
