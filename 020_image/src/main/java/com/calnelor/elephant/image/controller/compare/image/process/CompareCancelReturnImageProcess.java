/*
 * Clears the returned mark from images of the current tenant. process keeps only those requested
 * images whose return status is BACK. It stops with a failed response if none remain, or if an
 * optionally given bill is already returned. Otherwise it sets the kept images back to NO_BACK in
 * one call. The message reports partial work when fewer images were updated than were requested.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.CancelReturnImageRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompareCancelReturnImageProcess extends AbstractProcess<CancelReturnImageRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected void check(CancelReturnImageRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getImageIds())) {
            throw new ValidationException("影像ID集合【imageIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(CancelReturnImageRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        List<ImageEntity> imageEntityList =
            imageService.selectImages(authorizedUser.getTenantId(), request.getImageIds());
        // Images in any status other than BACK, and ids with no stored image, are dropped here
        // without error.
        imageEntityList =
            imageEntityList.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return CommonResponse.failed("没有找到可取消退回打标记的影像数据.");
        }
        // The bill check runs only when billCode is non-empty, and a code with no stored bill does
        // not block the update.
        if (!StringHelp.safeIsEmpty(request.getBillCode())) {
            BaseBillEntity billEntity =
                baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
            if (null != billEntity
                && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())) {
                return CommonResponse.failed("单据已退回，不可取消退回打标记.");
            }
        }

        List<Long> imageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        // NO_BACK is written together with reason Constants.NUMBER_ZERO, an empty remark and the
        // acting user's id and name.
        boolean result = imageService.updateImageBackStatus(authorizedUser.getTenantId(), imageIds,
            ImageReturnStatusEnum.NO_BACK.getCode(), Constants.NUMBER_ZERO, "", authorizedUser.getId(),
            authorizedUser.getUsername());

        String message = "取消退回打标记成功";
        // Example: 5 ids requested, of which 3 are in BACK status, give a message with 5 first and
        // 3 second; the success response carries the service's boolean either way.
        if (imageIds.size() != request.getImageIds().size()) {
            message = String.format("%d条记录成功取消退回打标记%d条", request.getImageIds().size(), imageIds.size());
        }

        return CommonResponse.ok(message, result);
    }
}
