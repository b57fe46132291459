/*
 * Marks images as returned. Process loads the requested images in the user's tenant, checks
 * whether the optional bill is in the returned state, and keeps only the images that may be
 * marked: those not yet returned, plus images in the modified state when the bill is returned. The
 * kept images get the BACK status with reason and remark, and for a returned bill each one also
 * gets a return record that carries the bill's back type.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ReturnImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ReturnImageProcess extends AbstractProcess<ReturnImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private ImageReturnService imageBackService;

    @Override
    protected void check(ReturnImageRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getImageIds())) {
            throw new ValidationException("影像ID集合【imageIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(ReturnImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(authorizedUser.getTenantId(), request.getImageIds());
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return CommonResponse.failed("没有找到影像数据");
        }
        // billReturn and backType stay false and DEFAULT unless a bill code is given and that bill
        // exists with status BEEN_RETURNED; then backType is copied from the bill.
        boolean billReturn = false;
        Integer backType = BackTypeEnum.DEFAULT.getCode();
        if (!StringHelp.safeIsEmpty(request.getBillCode())) {
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
            if (null != billEntity && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())) {
                billReturn = true;
                backType = billEntity.getBackType();
            }
        }
        List<Long> imageIds = Lists.newArrayList();
        for (ImageEntity imageEntity : imageEntityList) {
            // Images already marked BACK are never re-marked, and MODIFY images are re-marked only
            // for a returned bill; ids asked for but not found by selectImages are simply absent
            // from imageEntityList.
            if (ImageReturnStatusEnum.NO_BACK.getCode().equals(imageEntity.getReturnStatus())
                    || (billReturn && ImageReturnStatusEnum.MODIFY.getCode().equals(imageEntity.getReturnStatus()))) {
                imageIds.add(imageEntity.getId());
            }
        }
        if (CollectionUtils.isEmpty(imageIds)) {
            return CommonResponse.failed("没有找到可退回打标记的影像数据");
        }
        // The return reason must be numeric text when present, because Integer.valueOf parses it;
        // an empty reason is stored as null. The update's boolean result becomes the response
        // data, while the message still reports success.
        boolean result = imageService.updateImageBackStatus(
                authorizedUser.getTenantId(),
                imageIds,
                ImageReturnStatusEnum.BACK.getCode(),
                StringHelp.safeIsEmpty(request.getReturnReason()) ? null : Integer.valueOf(request.getReturnReason()),
                request.getReturnRemark(),
                authorizedUser.getId(),
                authorizedUser.getUsername());

        // Return records are written one per marked image, only for a returned bill and only after
        // the status update; here the reason is kept as the original string and backType as its
        // string form.
        if (billReturn) {
            for (Long id: imageIds) {
                imageBackService.insertImageBack(imageBackService.setImageReturnEntity(authorizedUser.getTenantId(),
                        request.getBillCode(), id, String.valueOf(backType), request.getReturnReason(), request.getReturnRemark(),
                        authorizedUser.getId(), authorizedUser.getUsername(), false, LogOperateTypeEnum.BACK.getCode(), null, null, null));
            }
        }
        String message = "退回打标记成功";
        // The count compares marked ids with requested ids, so missing and ineligible images both
        // lower it; for 5 requested and 3 marked the message reads 5条记录成功退回打标记3条.
        if (imageIds.size() != request.getImageIds().size()) {
            message = String.format("%d条记录成功退回打标记%d条", request.getImageIds().size(), imageIds.size());
        }
        return CommonResponse.ok(message, result);
    }
}
