/*
 * Builds the detail view for one image as a JSON object. It holds the image's own fields and URLs,
 * its image copies, its non-virtual tickets with type names, signature display and labels, and an
 * optional watermark string. process loads the image in the caller's tenant and fills the image
 * fields, then delegates in order to getImageCopyList, getTicketDataList, getTickeLabelList and
 * watermarkConfig. All of these write into the same JSONObject. When the image has no tickets, or
 * only virtual ones, ticketList is empty and the watermark is still computed.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.ImageCopyDTO;
import com.calnelor.elephant.image.client.model.TicketBean;
import com.calnelor.elephant.image.client.model.TicketDTO;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkContext;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkScene;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.label.SystemLabelFacade;
import com.calnelor.elephant.image.core.facade.application.compare.ticket.CompareTicketFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.FileHelpUtils;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageCopy;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.assertj.core.util.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * TITLE：< 查询发票明细 ><br>
 */
@Service
public class CompareGetTicketDetailProcess extends AbstractProcess<GetTicketDetailRequest, JSONObject> {

    @Autowired
    private CompareImageService imageService;
    @Autowired
    private ImageCopyService imageCopyService;
    @Autowired
    private CompareTicketService ticketService;
    @Autowired
    private ConfigSettingsService configSettingsService;
    @Autowired
    private ConfigDictionaryService configDictionaryService;
    @Autowired
    private SystemLabelFacade systemLabelFacade;
    @Autowired
    private CompareTicketFacade ticketFacade;
    @Autowired
    private ConfigService configService;
    @Autowired
    private BillService billService;

    @Override
    protected void check(GetTicketDetailRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getImageId())) {
            throw new ValidationException("影像ID【imageId】不能为空");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetTicketDetailRequest request) throws RuntimeException {

        /**
         * 1、查询影像信息，如果影像不存在则返回提示信息
         * 2、查询影像副本信息，如果存在则返回给前端
         * 3、查询影像关联的发票信息，如果存在则返回给前端，不存在则返回空发票列表，并把影像信息返回给前端
         */

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user is raised as a ValidationException rather than returned as a failed
        // response.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        JSONObject jsonObject = new JSONObject();

        // 查询影像信息
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        // A missing image returns the SPECIAL response and none of the other keys are filled.
        if (null == imageEntity) {
            return CommonResponse.SPECIAL("没有找到影像.");
        }

        jsonObject.put("fileName", imageEntity.getFileName());
        // The URL is built from the image id, its file type handle and the caller's rid. With id
        // 42, handle ".jpg" and rid "r1" it is "/api/image-saas/v1/image/42.jpg?rid=r1".
        jsonObject.put("imageUrl", "/api/image-saas/v1/image/" + imageEntity.getId() +
                imageEntity.getFileTypeHandle() + "?rid=" + request.getRid());
        jsonObject.put("imageType", imageEntity.getImageType());
        // Only FILE-type images get the raw file as base64 plus a direct URL.
        if (ValidatorUtil.isNotEmpty(imageEntity.getImageType()) && ImageTypeEnum.FILE.getCode().equals(imageEntity.getImageType())) {
            jsonObject.put("origImageBase64", FileHelpUtils.httpURlToBase64(imageEntity.getFileUrl()));
            String tempUrl = imageEntity.getFileUrl().replaceFirst("http://", "https://");
            jsonObject.put("origImageUrl", tempUrl);
        }
        jsonObject.put("fileType", imageEntity.getFileType());

        // isOriginImage is 1 when an origin file URL is stored and 0 otherwise.
        if (ValidatorUtil.isNotEmpty(imageEntity.getFileUrlOrigin())) {
            jsonObject.put("isOriginImage", 1);
        } else {
            jsonObject.put("isOriginImage", 0);
        }
        /**
         * 影像副本数据
         */
        getImageCopyList(jsonObject, authorizedUser.getTenantId(), request.getImageId(), request.getRid());


        /**
         * 发票相关数据
         */
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(request.getImageId());
        // With no tickets, watermarkConfig gets null, so no ticket goes into the watermark
        // context.
        if (CollectionUtils.isEmpty(entityList)) {
            jsonObject.put("ticketList", Collections.emptyList());
            watermarkConfig(jsonObject, imageEntity, null);
            return CommonResponse.ok("成功", jsonObject);
        } else {
            // Virtual tickets are dropped; an image whose tickets are all virtual is answered like
            // one with none.
            entityList = entityList.stream().filter(r -> !EntityMeta.TicketVirtual.code().equals(r.getTicketCode())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entityList)) {
                jsonObject.put("ticketList", Collections.emptyList());
                watermarkConfig(jsonObject, imageEntity, null);
                return CommonResponse.ok("成功", jsonObject);
            }
        }

        Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "ticket_check_content");

        if (!CollectionUtils.isEmpty(dictionaryItemList)) {
            // Items of the ticket_check_content dictionary are keyed by item code, and on a
            // duplicate code the first item wins. An empty dictionary leaves the map empty, so
            // showSign is false for every ticket.
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }

        List<TicketBean> ticketBeans = getTicketDataList(imageEntity, entityList, authorizedUser.getTenantId(),
            authorizedUser.getTenantCode(), request.getPageCode(), dictionaryMap);
        jsonObject.put("ticketList", ticketBeans);

        // 发票标签数据查询
        jsonObject = getTickeLabelList(jsonObject, ticketBeans);

        // The watermark sees the filtered list, so its first ticket is never virtual.
        watermarkConfig(jsonObject, imageEntity, entityList);

        return CommonResponse.ok("成功", jsonObject);
    }

    /**
     * Every copy gets a download URL of id plus file type. A copy with id 7 and type ".png" gets
     * "/api/image-saas/v1/imageCopy/7.png". No copies gives an empty list rather than a missing
     * key.
     */
    private void getImageCopyList(JSONObject jsonObject, Long tenantId, Long imageId, String rid) {
        List<ImageCopy> copyEntities = imageCopyService.selectImageCopies(tenantId, imageId);
        if (CollectionUtils.isEmpty(copyEntities)) {
            jsonObject.put("imageCopyList", Collections.emptyList());
            return;
        }

        List<ImageCopyDTO> copyList = copyEntities.stream().map(entity -> {
            ImageCopyDTO dto = new ImageCopyDTO();
            BeanUtils.copyProperties(entity, dto);

            dto.setFileUrl("/api/image-saas/v1/imageCopy/" + entity.getId() + entity.getFileType());

            return dto;
        }).collect(Collectors.toList());

        jsonObject.put("imageCopyList", copyList);
    }

    /**
     * 组装发票数据列表
     */
    private List<TicketBean> getTicketDataList(ImageEntity imageEntity, List<TicketEntity> entityList, Long tenantId, String tenantCode, String pageCode, Map<String, ConfigDictionaryItem> dictionaryMap) {

        // The tenant setting defaults to the NO code when unset and is copied to every bean as a
        // string.
        Integer checkNVatPermissionValue = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(),
                Integer.class, YesOrNoEnum.NO.getCode());
        List<TicketBean> resultBean = Lists.newArrayList();
        // An empty page code falls back to the person-ticket page when the ticket type names are
        // resolved.
        String newPageCode = ValidatorUtil.isEmpty(pageCode) ? PageCodeEnum.PERSON_TICKET.getCode() : pageCode;

        List<TicketTypeConfig> ticketTypeList = ticketFacade.getTicketTypeList(tenantId, newPageCode);
        Map<String, String> pageMap = Maps.newHashMap();
        ticketTypeList.forEach(r -> {
            // The remark is preferred over the business object name. If a bo code repeats, the
            // last config wins.
            pageMap.put(r.getBoCode(), ValidatorUtil.isNotEmpty(r.getRemark()) ? r.getRemark() : r.getBoName());
        });

        entityList.forEach(entity -> {
            TicketBean bean = new TicketBean();
            BeanUtils.copyProperties(entity, bean);
            bean.setIsCheckNVatPermission(String.valueOf(checkNVatPermissionValue));
            String invoiceType = entity.getInvoiceType();
            // Signature display needs a PDF or OFD image (case-insensitive) and a dictionary item
            // for the ticket's invoice type with checkSign set. A JPG image, or an invoice type
            // missing from the dictionary, gives false.
            boolean showSign = (FileTypeEnum.PDF.getCode().equalsIgnoreCase(imageEntity.getFileType()) ||  // 影像格式为pdf或ofd时
                    FileTypeEnum.OFD.getCode().equalsIgnoreCase(imageEntity.getFileType())) &&
                    dictionaryMap != null &&
                    dictionaryMap.get(invoiceType) != null &&
                    dictionaryMap.get(invoiceType).isCheckSign();   // 需要校验数字签名时候
            bean.setShowSign(showSign);
            // Tickets whose code has no page mapping keep the ticketCodeName copied from the
            // entity.
            if (null != pageMap && pageMap.get(bean.getTicketCode()) != null) {
                bean.setTicketCodeName(pageMap.get(bean.getTicketCode()));
            }

            /**
             * ticketMany 排在第一个位置
             */
            if ("ticketMany".equals(bean.getTicketCode())) {
                // Each ticketMany bean is inserted at index 0, so the last one ends up first. [A,
                // M1, B, M2] becomes [M2, M1, A, B].
                resultBean.add(0, bean);
            } else {
                resultBean.add(bean);
            }
        });
        return resultBean;
    }

    /**
     * Gathers the comma-separated label ids of all beans, resolves them with one lookup, and
     * attaches id and name pairs to each bean. Beans with labels "1,2" and "2,3" join to
     * "1,2,2,3", which is queried as [1, 2, 3]. Each id is parsed with Long.valueOf, which throws
     * NumberFormatException on non-numeric text.
     */
    private JSONObject getTickeLabelList(JSONObject jsonObject, List<TicketBean> ticketBeans) {
        String labelIds = ticketBeans.stream().filter(r -> !StringHelp.safeIsEmpty(r.getTicketLabel()))
                .map(TicketDTO::getTicketLabel).collect(Collectors.joining(","));
        if (ValidatorUtil.isEmpty(labelIds)) {
            return jsonObject;
        }

        List<Long> labelIdList = Arrays.stream(labelIds.split(",")).map(Long::valueOf).distinct().collect(Collectors.toList());

        List<SystemLabel> labelList = systemLabelFacade.selectList(labelIdList);

        // Collectors.toMap without a merge function throws IllegalStateException if the lookup
        // returns the same id twice.
        Map<Long, String> labelMap = labelList.stream().collect(Collectors.toMap(SystemLabel::getId, SystemLabel::getLabelName));

        ticketBeans.forEach(r -> {
            String labelStr = r.getTicketLabel();
            // Beans without labels keep their labelList unset instead of an empty list.
            if (ValidatorUtil.isEmpty(labelStr)) {
                return;
            }

            List<JSONObject> resultList = Lists.newArrayList();
            Arrays.stream(labelStr.split(",")).forEach(l -> {
                // An id with no label found, or with an empty name, is skipped. The bean then gets
                // only the labels that resolved.
                if (ValidatorUtil.isEmpty(labelMap.get(Long.valueOf(l)))) {
                    return;
                }

                JSONObject json = new JSONObject();
                json.put("id", Long.valueOf(l));
                json.put("labelName", labelMap.get(Long.valueOf(l)));

                resultList.add(json);
            });

            r.setLabelList(resultList);
        });
        jsonObject.put("ticketList", ticketBeans);

        return jsonObject;
    }

    /**
     * Adds waterString only when the tenant's watermark config exists and is enabled; otherwise
     * the key is absent. The context holds the lookup scene, the image as JSON, the current user,
     * the base bill when the image has a bill code, and the first ticket when the list is not
     * empty.
     */
    private void watermarkConfig(JSONObject jsonObject, ImageEntity imageEntity, List<TicketEntity> entityList) {
        WatermarkConfig watermarkConfig = configService.selectDictObj(UserInfoHolder.get().getTenantId(),
                DictEnum.WATERMARK_CONFIG.getCode(), WatermarkConfig.class);
        if (watermarkConfig == null || !watermarkConfig.enable()) { return; }

        BaseBill baseBill = null;
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            // The bill is read with the image's own tenant id, while the config above is read with
            // the logged-in user's tenant.
            baseBill = billService.selectBaseBillByCode(imageEntity.getTenantId(), imageEntity.getBillCode(), EntityMeta.BaseBill.code());
        }

        WatermarkContext context = new WatermarkContext();
        context.setScene(WatermarkScene.lookup);
        context.setImage(BeanUtils.convertJSON(imageEntity));
        Optional.ofNullable(baseBill).ifPresent(bill -> context.setBill(bill.toOQSMap()));
        // Only the first ticket goes into the context, even when the image has several.
        Optional.ofNullable(entityList).filter(tickets -> !CollectionUtils.isEmpty(tickets)).ifPresent(tickets -> context.setTicket(BeanUtils.convertJSON(tickets.get(0))));
        context.setUserInfo(UserInfoHolder.get());

        jsonObject.put("waterString", watermarkConfig.watermark(context));
    }
}
