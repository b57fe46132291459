/*
 * Saves one or more uploaded cover images onto an existing bill for the signed-in tenant user.
 * check requires every incoming image to carry a bill code, source, original and handled file URLs
 * and types, and a public flag. process resolves the bill from the first image's bill code, turns
 * each image into an entity with fixed cover defaults, and saves each one linked to that bill.
 * After saving, it refreshes the bill's recognition info and moves a submitted bill back to
 * to-be-submitted.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.ImageCategory;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveCoverImageProcess extends AbstractProcess<SaveImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillFacade billFacade;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        super.check(request);
        // An empty entity list fails here, so process can safely read element 0.
        checkEmpty(request.getEntities(), "封面不能为空");
        request.getEntities().forEach(
                dto -> {
                    checkEmpty(dto.getBillCode(), "单据code不能为空");
                    checkEmpty(dto.getImageSource(), "来源不能为空");
                    checkEmpty(dto.getFileUrl(), "原始文件路径不能为空");
                    checkEmpty(dto.getFileUrlHandle(), "处理文件路径不能为空");
                    checkEmpty(dto.getFileType(), "原始文件类型不能为空");
                    checkEmpty(dto.getFileTypeHandle(), "处理文件类型不能为空");
                    checkEmpty(dto.getIsPublic(), "是否公共上传不能为空");
                }
        );
    }

    @Override
    protected CommonResponse<Boolean> process(SaveImageRequest request) throws RuntimeException {
        // The user supplies the tenant and creator fields for every saved entity, so a missing
        // user stops the request before any lookup.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // Only the first image's bill code picks the bill; every image in the request is attached
        // to that bill, whatever bill code the later images carry.
        ImageDTO newImage = request.getEntities().get(0);

        BaseBill baseBill = billFacade.selectBaseBillByCode(authorizedUser.getTenantId(), newImage.getBillCode(), EntityMeta.BaseBill.code());
        if (null == baseBill) {
            return CommonResponse.failed("单据不存在");
        }

        List<Long> ids = new ArrayList<>();

        request.getEntities().forEach(dto -> {
            ImageEntity imageEntity = new ImageEntity();
            BeanUtils.copyProperties(dto, imageEntity);

            // The batch number is taken per entity from the current millisecond, so images saved
            // in the same millisecond share a batch number.
            imageEntity.setBatchNo(Long.toString(System.currentTimeMillis()));
            imageEntity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
            imageEntity.setImageCategory(Integer.valueOf(ImageCategory._1.getCode()));
            imageEntity.setImageType(ImageTypeEnum.BILL.getCode());
            imageEntity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
            imageEntity.setStatus(ImageStatusEnum.NORMAL.getCode());
            imageEntity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
            imageEntity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
            imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            imageEntity.setCreateUserId(authorizedUser.getId());
            imageEntity.setCreateUserName(authorizedUser.getUsername());
            imageEntity.setTenantId(authorizedUser.getTenantId());
            imageEntity.setFileUrlLocal("-");
            imageEntity.setFileOrder("0");
            // The public flag is forced to YES, overriding the value that check required on the
            // incoming image.
            imageEntity.setIsPublic(YesOrNoEnum.YES.getCode());
            imageEntity.setCreateUserCode(authorizedUser.getUserCode());
            imageEntity.setCalculateStatus(YesOrNoEnum.YES.getCode());
            // The image takes its bill entity code from the bill's type code rather than from the
            // request.
            imageEntity.setBillEntityCode(baseBill.getBillTypeCode());

            JSONObject jsonObject = BeanUtils.convertJSON(imageEntity);

            // The map gets the bill's id under the relation key "billOTMImage.id", so each saved
            // image carries its owning bill's id.
            jsonObject.put("billOTMImage.id", baseBill.getId());

            // saveForMap is called once per image with a one-element list, and the ids from every
            // call are gathered into one list; for example, two images that each return one id
            // leave two ids.
            ids.addAll(imageService.saveForMap(Arrays.asList(jsonObject)));
        });

        //更新主单据识别信息
        billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), baseBill.getBillCode());

        // The stored status is converted with Integer.valueOf before the enum lookup; only
        // BEEN_SUBMIT is changed, and every other status is left as it is.
        if(BillDataStatusEnum.fromCode(Integer.valueOf(baseBill.getBillDataStatus())) == BillDataStatusEnum.BEEN_SUBMIT) {
            // 状态改为待提交 baseBill
            JSONObject updateBaseBillJson = new JSONObject();
            updateBaseBillJson.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
            baseBillService.updateByBillIdSelective(baseBill.getId(), updateBaseBillJson);
        }

        // The Boolean result is true when at least one id came back from the saves.
        return CommonResponse.ok("成功", ids.size() > 0);
    }

}
