/*
 * Deletes image scan batches by ID for the current tenant, but only when every batch found for
 * those IDs is still UN_COMMITTED. check requires a non-empty ID list. process calls filter to get
 * a rejection message, and only an empty message lets the deletion run. Only one delete call is
 * made for the whole ID list.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageScanBatchService;
import com.calnelor.elephant.wilmar.image.core.enums.ImageBatchStatusEnum;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageScanBatchEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteImageBatchNoProcess extends AbstractProcess<BatchRequest, Boolean> {

    @Autowired
    private ImageScanBatchService imageScanBatchService;

    @Override
    protected void check(BatchRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getIds(), "需要删除的扫描批次ID不能为空");
    }

    /**
     * 校验是否可删除
     */
    protected String filter(BatchRequest request) {
        // Returns an empty string when deletion may proceed, otherwise the reason text. IDs that
        // match no batch are not counted, so a request holding only unknown IDs passes this check
        // and reaches the delete.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // 查询是否存在部分批次非提交
        List<ImageScanBatchEntity> images = imageScanBatchService.selectImageBatchNo(authorizedUser.getTenantId(), request.getIds());
        long count = images.stream().filter(entity -> !ImageBatchStatusEnum.UN_COMMITTED.getCode().equals(entity.getBatchStatus())).count();
        if (count > 0) {
            return String.format("非提交状态的批次不可删除");
        }
        return "";
    }

    @Override
    protected CommonResponse<Boolean> process(BatchRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        String message = filter(request);
        if (!ValidatorUtil.isEmpty(message)) {
            return CommonResponse.failed(message);
        }

        // 删除批次
        boolean result = imageScanBatchService.deleteImageBatchNo(authorizedUser.getTenantId(), request.getIds());

        // A false result from the service becomes a failed response rather than an exception, so
        // callers get the failure message instead of a success flag.
        if (result) {
            return CommonResponse.ok("成功", true);
        } else {
            return CommonResponse.failed("影像扫描批次删除失败");
        }
    }
}
