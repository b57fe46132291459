/*
 * Replaces the file behind a bill's existing cover image with the newest uploaded image, then
 * sends a submitted bill back to to-be-submitted. check requires a non-empty entity list. process
 * takes the tenant and user from UserInfoHolder and looks up the cover by bill code. It checks
 * that the last request entity carries the same bill code, then rewrites the cover row's file URL
 * and type handle in place. Finally it resets the bill status when the bill is in the submitted
 * state.
 */
package com.calnelor.elephant.image.controller.compare.image.process.cover;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Objects;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultCompareReplaceCoverImageProcess extends AbstractProcess<UpdateImageRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected void check(UpdateImageRequest request) throws ValidationException {
        super.check(request);

        checkEmpty(request.getEntities(), "替换的封面不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateImageRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // The cover is looked up only within the caller's tenant. A null result fails the request
        // before anything is written.
        ImageEntity imageEntity = imageService.selectCoverByBillCode(authorizedUser.getTenantId(), request.getBillCode());
        if (imageEntity == null) {
            return CommonResponse.failed("当前单据没有封面无法替换");
        }

        // Only the last entity counts and any earlier ones are ignored; with three entities, index
        // 2 is used.
        ImageDTO newImage = request.getEntities().get(request.getEntities().size() - 1);
        // An image with no bill code is rejected here, as it cannot be a cover.
        checkEmpty(newImage.getBillCode(), "替换的图片必须是封面");

        if (!Objects.equals(request.getBillCode(), newImage.getBillCode())) {
            return CommonResponse.failed("替换的封面不属于当前单据");
        }

        // The existing cover row keeps its id and only its file URL and file type handle change,
        // stamped with the user's id and name. The boolean is passed back to the caller unchanged.
        boolean result = imageService.updateImageFileUrl(authorizedUser.getTenantId(),
                imageEntity.getId(),
                newImage.getFileUrlHandle(),
                newImage.getFileTypeHandle(),
                authorizedUser.getId(),
                authorizedUser.getUsername());

        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        // Only a bill in BEEN_SUBMIT is touched; bills in any other status keep it after the cover
        // changes.
        if(BillDataStatusEnum.fromCode(billEntity.getBillDataStatus()) == BillDataStatusEnum.BEEN_SUBMIT) {
            // 状态改为待提交 baseBill
            JSONObject updateBaseBillJson = new JSONObject();
            // The JSON holds just the status key, so this update writes that one field.
            updateBaseBillJson.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
            baseBillService.updateByBillIdSelective(billEntity.getId(), updateBaseBillJson);
        }

        return CommonResponse.ok("成功", result);
    }

}
