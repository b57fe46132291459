/*
 * Default process for saving personal images; @Dispatch marks it as the default target, and
 * CQPPersonSaveProcess is the variant for tenant CQP. check applies the same request and
 * per-entity rules as that variant. process turns each ImageDTO into an ImageEntity with a shared
 * batch number, the user code, the serial number and the bill entity code, then converts it to a
 * JSONObject. When the request has ext data, each map also gets a ticket pre-entry JSON string and
 * tenant extension fields. All maps are then saved in one imageService.saveForMap call.
 */
package com.calnelor.elephant.image.controller.image.process.personsave;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields.ExtFieldsReceiveFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 个人影像保存
 */
@Dispatch(isDefault = true)
@Service
public class DefaultPersonSaveProcess extends AbstractProcess<SaveImageRequest, List<Long>> {

    @Autowired
    protected ImageService imageService;
    @Autowired
    protected BaseBillService baseBillService;
    @Autowired
    protected NotificationUtils notificationUtils;
    @Autowired
    protected ConfigSettingsService configSettingsService;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    protected BillImageTicketService billImageTicketService;
    @Autowired
    protected RabbitmqUtils rabbitmqUtils;
    @Autowired
    protected BeanDispatcher beanDispatcher;

    /**
     * Supplies the tenant-specific extension fields that process merges into each image map from
     * the request's ext data.
     */
    @Autowired
    protected ExtFieldsReceiveFacade extFieldsReceiveFacade;

    /**
     * A request whose isPublic is not the NO code, null included, fails here with a
     * RuntimeException rather than a ValidationException.
     */
    @Override
    protected void check(SaveImageRequest param) throws ValidationException {
        super.check(param);
        //操作对象
        checkEmpty(param.getEntities(), "操作对象不能为空");
        //只允许个人影像
        if (!YesOrNoEnum.NO.getCode().equals(param.getIsPublic()))
            throw new RuntimeException("只能上传个人影像");

        for (ImageDTO imageDTO : param.getEntities()) {
            //文件父路径
            checkEmpty(imageDTO.getImageCategory(), "影像目录不能为空");
            //来源
            checkEmpty(imageDTO.getImageSource(), "来源不能为空");
            //原始文件路径
            checkEmpty(imageDTO.getFileUrl(), "原始文件路径不能为空");
            //处理文件路径
            checkEmpty(imageDTO.getFileUrlHandle(), "处理文件路径不能为空");
            //原始文件格式
            checkEmpty(imageDTO.getFileType(), "原始文件类型不能为空");
            //处理文件格式
            checkEmpty(imageDTO.getFileTypeHandle(), "处理文件类型不能为空");
        }
    }

    /**
     * Each entity becomes a JSONObject so that keys outside ImageEntity, such as the ticket
     * pre-entry data and extension fields, can be passed to saveForMap with it.
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveImageRequest param) throws
            RuntimeException {
        //当前用户
        IAuthorizedUser user = UserInfoHolder.get();

        //生成批次号
        String batchNo = Long.toString(System.currentTimeMillis());
        //遍历 生成影像实体列表 批量插入
        List<JSONObject> imageEntityList = param.getEntities().stream().map(imageDTO -> {
            ImageEntity imageEntity = new ImageEntity();
            // Copied first so that the setters below take precedence over DTO values.
            BeanUtils.copyProperties(imageDTO, imageEntity);
            //有单据号时按附件处理
            if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
                // A non-empty DTO billCode turns the image into an attachment. This must run
                // before billCode is set to "-", because after that it is never empty.
                imageEntity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                imageEntity.setImageCategory(ImageCategoryEnum.ATTACHMENT.getCode());
            }
            // One millisecond-timestamp batch number is shared by every image in the request.
            imageEntity.setBatchNo(batchNo);
            imageEntity.setFileOrder(""); //参照页码
            imageEntity.setBillCode("-"); //单据号
            imageEntity.setCreateUserCode(user.getUserCode());
            imageEntity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());//ocr识别
            imageEntity.setRecStatus(RecStatusEnum.NOT_REC.getCode());//未识别
            imageEntity.setIsPublic(YesOrNoEnum.NO.getCode());

            // The serial number and bill entity code come from the request, so all images saved
            // together share them.
            imageEntity.setSerialNumber(param.getSerialNumber());
            imageEntity.setBillEntityCode(param.getBillEntityCode());
            // Conversion happens after every setter, so later additions go into the map through
            // put and putAll, not through the entity.
            JSONObject json = BeanUtils.convertJSON(imageEntity);
            //额外信息
            if(ValidatorUtil.isNotEmpty(param.getExt())) {
                // ticketPreData is built from the ext data; the image ID key and the token are
                // removed so they are not stored inside the pre-entry data.
                JSONObject ticketPreData = new JSONObject(param.getExt());
                ticketPreData.remove(EntityMeta.Image.ID.code());
                ticketPreData.remove("token");
                // A nested area object is flattened into the ticket AREA_ID, AREA_CODE and
                // AREA_NAME keys from its orgId, orgCode and orgName. For example, area {orgId:5,
                // orgCode:"A", orgName:"N"} yields those three keys with 5, "A" and "N".
                JSONObject area = param.getExt().getJSONObject("area");
                if(ValidatorUtil.isNotEmpty(area)){
                    ticketPreData.put(EntityMeta.Ticket.AREA_ID.code(),area.get("orgId"));
                    ticketPreData.put(EntityMeta.Ticket.AREA_CODE.code(),area.get("orgCode"));
                    ticketPreData.put(EntityMeta.Ticket.AREA_NAME.code(),area.get("orgName"));
                }
                // Once area is removed, the rest is stored as a JSON string under TICKET_PRE_DATA.
                // The facade's extension fields for this tenant are then merged with putAll, which
                // replaces any existing key of the same name, entity fields included.
                ticketPreData.remove("area");
                //保存票据预录入信息
                json.put(EntityMeta.Image.TICKET_PRE_DATA.code(), ticketPreData.toJSONString());
                //扩展字段
                json.putAll(extFieldsReceiveFacade.getExtFields(user.getTenantId(), ReceiveFilterEnums.IMAGE,param.getExt()));
            }
            // Without ext data, the map holds only the converted entity fields.
            return json;
        }).collect(Collectors.toList());
        //批量保存操作
        List<Long> ids = imageService.saveForMap(imageEntityList);

        // The ids from saveForMap are returned with the success message.
        return CommonResponse.ok("成功", ids);
    }
}
