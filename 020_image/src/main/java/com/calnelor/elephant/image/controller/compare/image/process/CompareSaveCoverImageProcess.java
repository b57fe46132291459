/*
 * Saves one or more cover images against an existing compare bill, then refreshes that bill's
 * recognition info. check requires a non-empty entity list, and each entity must carry a bill
 * code, source, both file urls, both file types and a public flag. process resolves the bill from
 * the first entity's code within the user's tenant. It then builds one ImageEntity per entity with
 * fixed status defaults, links it to the bill through the "billOTMImage.id" key, saves it with
 * CompareImageService.saveForMap and collects the returned ids. updateRecogBillInfo is called
 * once, after all entities have been saved.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.alibaba.fastjson.JSONObject;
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
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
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
public class CompareSaveCoverImageProcess extends AbstractProcess<SaveImageRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;
    @Autowired
    private BillFacade billFacade;
    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        // Base-class checks run before the request-specific ones.
        super.check(request);
        checkEmpty(request.getEntities(), "封面不能为空");
        // Every entity must carry these fields, even though process looks up a bill only for the
        // first one.
        request.getEntities().forEach(dto -> {
            checkEmpty(dto.getBillCode(), "单据code不能为空");
            checkEmpty(dto.getImageSource(), "来源不能为空");
            checkEmpty(dto.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(dto.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(dto.getFileType(), "原始文件类型不能为空");
            checkEmpty(dto.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(dto.getIsPublic(), "是否公共上传不能为空");
        });
    }

    @Override
    protected CommonResponse<Boolean> process(SaveImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user is thrown as a validation error instead of being returned as a failed
        // response.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // Only the first entity's bill code is used to find the bill, and every entity is saved
        // against this one bill even if their codes differ.
        ImageDTO newImage = request.getEntities().get(0);
        // The lookup is limited to the user's tenant and to the compare bill entity type.
        BaseBill baseBill = billFacade.selectBaseBillByCode(authorizedUser.getTenantId(), newImage.getBillCode(), EntityMeta.CompareBaseBill.code());
        if (null == baseBill) {
            // Nothing is saved when the bill is not found.
            return CommonResponse.failed("单据不存在");
        }

        List<Long> ids = new ArrayList<>();

        request.getEntities().forEach(item -> {
            ImageEntity entity = new ImageEntity();
            // The setters below override whatever the copy brought over; for example, isPublic is
            // always forced to YES even though check required each DTO to supply its own value.
            BeanUtils.copyProperties(item, entity);

            // The batch number is the current millisecond timestamp, read once per entity, so
            // entities in one request can end up with the same or different batch numbers.
            entity.setBatchNo(Long.toString(System.currentTimeMillis()));
            entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
            entity.setImageCategory(Integer.valueOf(ImageCategory._1.getCode()));
            entity.setImageType(ImageTypeEnum.BILL.getCode());
            entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
            entity.setStatus(ImageStatusEnum.NORMAL.getCode());
            entity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
            entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
            entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            entity.setCreateUserId(authorizedUser.getId());
            entity.setCreateUserName(authorizedUser.getUsername());
            entity.setTenantId(authorizedUser.getTenantId());
            // Every cover gets a local path of "-" and a file order of "0".
            entity.setFileUrlLocal("-");
            entity.setFileOrder("0");
            entity.setIsPublic(YesOrNoEnum.YES.getCode());
            entity.setCreateUserCode(authorizedUser.getUserCode());
            entity.setCalculateStatus(YesOrNoEnum.YES.getCode());
            // The bill's type code is stored on the image as its bill entity code.
            entity.setBillEntityCode(baseBill.getBillTypeCode());

            // The entity is converted to JSON so that the extra key linking the image to the bill
            // id can be added to the map passed to saveForMap.
            JSONObject imageJson = BeanUtils.convertJSON(entity);
            imageJson.put("billOTMImage.id", baseBill.getId());

            // Each entity is saved in its own call with a one-element list, and whatever ids come
            // back are appended.
            ids.addAll(imageService.saveForMap(Arrays.asList(imageJson)));
        });

        // Runs once after the loop and uses the code of the resolved bill.
        billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), baseBill.getBillCode());

        // The result is true when at least one id came back; zero ids still gives an ok response,
        // with false as the data.
        return CommonResponse.ok("成功", ids.size() > 0);
    }
}
