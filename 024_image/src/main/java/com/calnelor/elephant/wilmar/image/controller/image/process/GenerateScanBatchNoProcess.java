/*
 * Creates a new image scan batch for a bill entity code and returns the generated batch ID. check
 * demands a non-empty billEntityCode. process requires a logged-in user, inserts a batch holding
 * only that code, and wraps the returned ID in a fresh entity.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageScanBatchRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageScanBatchService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageScanBatchEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenerateScanBatchNoProcess extends AbstractProcess<ImageScanBatchRequest, ImageScanBatchEntity> {

    @Autowired
    private ImageScanBatchService imageScanBatchService;

    @Override
    protected void check(ImageScanBatchRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getBillEntityCode())) {
            throw new ValidationException("billEntityCode参数不能为空");
        }
    }

    @Override
    protected CommonResponse<ImageScanBatchEntity> process(ImageScanBatchRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The user is only checked for presence here; none of its fields are copied into the
        // inserted batch.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        ImageScanBatchEntity batchEntityRequest = new ImageScanBatchEntity();
        batchEntityRequest.setBillEntityCode(request.getBillEntityCode());
        // 插入批次
        Long id = imageScanBatchService.insertImageScanBatch(batchEntityRequest);

        // The response entity carries only the ID. Other fields, billEntityCode included, are left
        // unset rather than read back from storage, so callers must not expect them in the result.
        ImageScanBatchEntity batchEntity = new ImageScanBatchEntity();
        batchEntity.setId(id);
        return CommonResponse.ok("成功", batchEntity);
    }
}
