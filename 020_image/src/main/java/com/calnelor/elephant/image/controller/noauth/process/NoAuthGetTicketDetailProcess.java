/*
 * Builds the detail view of one stored image for the current user's tenant. The view holds the
 * image's metadata and URLs, its copies, the tickets recognized on it with their display names and
 * labels, and an optional watermark string, all gathered in one JSONObject inside a
 * CommonResponse. check rejects a request without imageId. process loads the image, fills the
 * object step by step through the private helpers, and ends every successful path with
 * watermarkConfig. Only the image-not-found path returns without a watermark.
 */
package com.calnelor.elephant.image.controller.noauth.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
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
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.facade.application.collect.label.SystemLabelFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageCopy;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.FileHelpUtils;
import com.calnelor.imagesaas.entity.BaseBill;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 获取发票详情信息(image)
 **/
@Service
public class NoAuthGetTicketDetailProcess extends AbstractProcess<GetTicketDetailRequest, JSONObject> {

    /**
     * Image and copy lookups take the tenant id of the current user, so one tenant cannot read
     * another tenant's images through these calls.
     */
    @Autowired
    private ImageService imageService;
    @Autowired
    private ImageCopyService imageCopyService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private ConfigDictionaryService configDictionaryService;
    @Autowired
    private SystemLabelFacade systemLabelFacade;
    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private ConfigSettingsService configSettingsService;

    /**
     * Supplies the watermark settings stored as a tenant dictionary object.
     */
    @Autowired private ConfigService configService;

    /**
     * Loads the bill named by the image's billCode so the watermark can use its fields.
     */
    @Autowired private BillService billService;

    @Override
    protected void check(GetTicketDetailRequest request) throws ValidationException {
        // The base validation runs first, then the imageId rule specific to this request.
        super.check(request);

        if (ValidatorUtil.isEmpty(request.getImageId())) {
            throw new ValidationException("影像ID【imageId】不能为空");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetTicketDetailRequest request) throws RuntimeException {

        // The user comes from the thread-bound holder; without it there is no tenant id for any
        // lookup, so the request fails instead of returning empty data.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        JSONObject jsonObject = new JSONObject();
        // The lookup is scoped by tenant and image id; a miss returns a SPECIAL response with no
        // ticket or watermark data.
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        if(null == imageEntity) {
            return CommonResponse.SPECIAL("没有找到影像.");
        }

        jsonObject.put("fileName", imageEntity.getFileName());
        // Relative download path plus the caller's rid, e.g. id 42, handle ".jpg", rid "abc" gives
        // "/api/image-saas/v1/image/42.jpg?rid=abc".
        jsonObject.put("imageUrl", "/api/image-saas/v1/image/" + imageEntity.getId() + imageEntity.getFileTypeHandle() + "?rid=" + request.getRid());
        jsonObject.put("imageType", imageEntity.getImageType());
        if (ValidatorUtil.isNotEmpty(imageEntity.getImageType()) && ImageTypeEnum.FILE.getCode().equals(imageEntity.getImageType())) {
            jsonObject.put("origImageBase64", FileHelpUtils.httpURlToBase64(imageEntity.getFileUrl()));
            String tempUrl = imageEntity.getFileUrl().replaceFirst("http://","https://");
            jsonObject.put("origImageUrl", tempUrl);
        }

        jsonObject.put("fileType", imageEntity.getFileType());
        // Set to 1 when an origin file URL is stored, otherwise 0.
        if(ValidatorUtil.isNotEmpty(imageEntity.getFileUrlOrigin())) {
            jsonObject.put("isOriginImage", 1);
        } else {
            jsonObject.put("isOriginImage", 0);
        }

        // 影像副本
        getImageCopyList(jsonObject, authorizedUser.getTenantId(), request.getImageId(), request.getRid());

        //基础信息
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(request.getImageId());
        // With no tickets the client still gets an empty ticketList and a watermark built without
        // ticket data.
        if(CollectionUtils.isEmpty(entityList)) {
            jsonObject.put("ticketList", Collections.emptyList());
            watermarkConfig(jsonObject, imageEntity, null);
            return CommonResponse.ok("成功", jsonObject);
        }

        // Virtual tickets are dropped, so an image holding only virtual tickets gets the same
        // empty response as one with none.
        entityList = entityList.stream().filter(r -> !EntityMeta.TicketVirtual.code().equals(r.getTicketCode())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(entityList)) {
            jsonObject.put("ticketList", Collections.emptyList());
            watermarkConfig(jsonObject, imageEntity, null);
            return CommonResponse.ok("成功", jsonObject);
        }

        Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
        // Tenant dictionary items keyed by item code; a repeated code keeps its first item, and
        // with no items the map stays empty.
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "ticket_check_content");
        if (!CollectionUtils.isEmpty(dictionaryItemList)) {
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }

        List<TicketBean> ticketBeans = getTicketDataList(entityList, authorizedUser.getTenantId(), authorizedUser.getTenantCode(),
                request.getPageCode(), dictionaryMap);
        jsonObject.put("ticketList", ticketBeans);

        // 标签单独处理,返回以{id,labelName}形式返回
        jsonObject = getTickeLabelList(jsonObject, ticketBeans);

        // The filtered list is passed on, so the first non-virtual ticket is the one the watermark
        // context sees.
        watermarkConfig(jsonObject, imageEntity, entityList);
        return CommonResponse.ok("成功", jsonObject);
    }

    /**
     * 副本数据
     */
    private void getImageCopyList(JSONObject jsonObject, Long tenantId, Long imageId, String rid) {
        //查询主图副本
        List<ImageCopy> copyEntities = imageCopyService.selectImageCopies(tenantId, imageId);
        if(CollectionUtils.isEmpty(copyEntities)) {
            jsonObject.put("imageCopyList", Collections.emptyList());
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
     * 发票信息
     */
    private List<TicketBean> getTicketDataList(List<TicketEntity> entityList, Long tenantId, String tenantCode,
                                               String pageCode, Map<String, ConfigDictionaryItem> dictionaryMap) {

        // The non-VAT permission setting is read once per request, defaulting to the NO code, and
        // stamped as a string on every bean.
        Integer checkNVatPermissionValue = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(), Integer.class, YesOrNoEnum.NO.getCode());
        List<TicketBean> resultBean = Lists.newArrayList();

        // A blank page code falls back to the personal ticket page so the type names still
        // resolve.
        String newPageCode = ValidatorUtil.isEmpty(pageCode) ? PageCodeEnum.PERSON_TICKET.getCode():pageCode;
        List<TicketTypeConfig> ticketTypeList = ticketFacade.getTicketTypeList(tenantId, newPageCode);
        Map<String, String> pageMap = Maps.newHashMap();
        // Maps business-object code to display name, taking the remark when present and the bo
        // name otherwise.
        ticketTypeList.forEach(r -> {
            pageMap.put(r.getBoCode(), ValidatorUtil.isNotEmpty(r.getRemark()) ? r.getRemark() : r.getBoName());
        });

        entityList.forEach(entity -> {
            TicketBean bean = new TicketBean();
            BeanUtils.copyProperties(entity, bean);
            bean.setIsCheckNVatPermission(String.valueOf(checkNVatPermissionValue));

            // Tickets whose code has no configured type keep the name copied from the entity.
            if (null != pageMap && pageMap.get(bean.getTicketCode()) != null) {
                bean.setTicketCodeName(pageMap.get(bean.getTicketCode()));
            }

            // Multi-ticket entries go to the front and the rest keep input order; with two
            // "ticketMany" beans the later one ends up first.
            if ("ticketMany".equals(bean.getTicketCode())) {
                resultBean.add(0, bean);
            } else {
                resultBean.add(bean);
            }

        });

        return resultBean;
    }

    /**
     * Joins every bean's comma-separated label ids, e.g. "1,2" and "2,3" give "1,2,2,3", then
     * distinct ids [1,2,3] are fetched in one lookup.
     */
    private JSONObject getTickeLabelList(JSONObject jsonObject, List<TicketBean> ticketBeans) {
        String labelIds = ticketBeans.stream()
                .filter(r -> !StringHelp.safeIsEmpty(r.getTicketLabel()))
                .map(TicketDTO::getTicketLabel)
                .collect(Collectors.joining(","));

        // With no labels at all the object goes back unchanged and no bean gets a labelList.
        if (ValidatorUtil.isEmpty(labelIds)) {
            return jsonObject;
        }

        List<Long> labelIdList = Arrays.stream(labelIds.split(",")).map(Long::valueOf).distinct().collect(Collectors.toList());
        List<SystemLabel> labelList = systemLabelFacade.selectList(labelIdList);
        Map<Long, String> labelMap = labelList.stream().collect(Collectors.toMap(SystemLabel::getId, SystemLabel::getLabelName));

        // For each bean, ids without a resolved name are skipped, so labelList holds only known
        // labels, in the order stored on the ticket.
        ticketBeans.forEach(r -> {
            String labelStr = r.getTicketLabel();
            if (ValidatorUtil.isEmpty(labelStr)) {
                return;
            }

            List<JSONObject> resultList = Lists.newArrayList();
            Arrays.stream(labelStr.split(",")).forEach(l -> {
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
        // Puts the same bean list back; the beans were already updated in place with their label
        // lists.
        jsonObject.put("ticketList", ticketBeans);

        return jsonObject;
    }

    /**
     * Adds "waterString" only when a watermark config exists and is enabled; otherwise the key is
     * absent from the response.
     */
    private void watermarkConfig(JSONObject jsonObject, ImageEntity imageEntity, List<TicketEntity> entityList) {
        //水印
        WatermarkConfig watermarkConfig = configService.selectDictObj(UserInfoHolder.get().getTenantId(), DictEnum.WATERMARK_CONFIG.getCode(), WatermarkConfig.class);
        if (watermarkConfig == null || !watermarkConfig.enable()) {
            return;
        }
        BaseBill baseBill = null;
        // The bill is fetched only when the image carries a bill code, using the image's own
        // tenant id.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            baseBill = billService.selectBaseBillByCode(imageEntity.getTenantId(), imageEntity.getBillCode(), EntityMeta.BaseBill.code());
        }
        WatermarkContext context = new WatermarkContext();
        // The context always has the lookup scene, the image as JSON and the user; the bill and
        // the first ticket are added only when present.
        context.setScene(WatermarkScene.lookup);
        context.setImage(BeanUtils.convertJSON(imageEntity));
        Optional.ofNullable(baseBill).ifPresent(bill -> context.setBill(bill.toOQSMap()));
        Optional.ofNullable(entityList).filter(tickets -> !CollectionUtils.isEmpty(tickets)).ifPresent(tickets -> context.setTicket(BeanUtils.convertJSON(tickets.get(0))));
        context.setUserInfo(UserInfoHolder.get());
        // The watermark text is produced by the config from the assembled context.
        jsonObject.put("waterString", watermarkConfig.watermark(context));
    }

}
