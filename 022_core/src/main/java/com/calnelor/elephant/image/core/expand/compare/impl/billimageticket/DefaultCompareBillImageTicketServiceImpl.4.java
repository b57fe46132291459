package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    @Autowired
    protected CompareBaseBillService baseBillService;

    @Autowired
    protected CompareImageService imageService;

    @Autowired
    protected CompareTicketService ticketService;

    @Autowired
    protected VerifyUtils verifyUtils;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private PlainEntityServiceWrapper plainEntityService;

    @Autowired
    private CheckExecutor checkExecutor;

    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Order matters here. The images are hooked first, and then the ticket bill codes are updated
     * for the same image ids. Only after that are the ids returned by hooking deleted, and then
     * the repeat/reuse check and the recognised bill info refresh run. imageIds must be non-null,
     * because its size is logged before the bill code check.
     */
    @Override
    public boolean autoHookImages(Long tenantId, String billCode, List<Long> imageIds, Integer isPublic) {
        logger.info("自动挂接：租户【{}】业务单【{}】影像数【{}】id【{}】",tenantId, billCode, imageIds.size(), imageIds);
        if (ValidatorUtil.isEmpty(billCode)) {
            return false;
        }
        // A missing bill is not checked for here; the result is passed on as is.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        List<Long> ids = imageService.autoHookImages(tenantId, baseBillEntity, imageIds, isPublic);
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, baseBillEntity);
        if (ValidatorUtil.isNotEmpty(ids)) {
            deleteImageAndTicketByImageIds(tenantId, ids);
        }
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        logger.info("===================autoHook: " + imageIds.toString());
        updateRecogBillInfo(tenantId, billCode);
        return true;
    }

    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(billCode))
            return false;
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId,billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity))
            return false;
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, imageIds,
                baseBillEntity.getOrgId(), baseBillEntity.getOrgCode(), baseBillEntity.getOrgName());
        if (!result) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Long> getBillImageType(String billCode, Long billDataId, Long tenantId, String tenantCode, String pageCode) {
        Long imageTotalCount = 0L;
        Map<String, Long> returnMap = new HashMap<>();
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId,billCode);
        Map<String, Long> typeListMap = ticketEntityList.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode, Collectors.counting()));
        List<TicketTypeConfig> ultPageBoItems = ticketFacade.getTicketTypeList(tenantId,pageCode);
        for (TicketTypeConfig ultPageBoItem : ultPageBoItems) {
            String name = ValidatorUtil.isNotEmpty(ultPageBoItem.getRemark()) ? ultPageBoItem.getRemark() : ultPageBoItem.getBoName();
            // Maps the config bo code to the ticket code form, for example compare_ plus the bo
            // code converted to camel case with a lowercase first letter.
            String boCode = NameUtils.firstLowerName(NameUtils.cameName("compare_"+ultPageBoItem.getBoCode()));
            // Each display name is counted once, from the first config that maps to it, so a later
            // config with the same remark or name is ignored. Tickets of the compare-many type are
            // always left out of the counts and the total.
            if(typeListMap.containsKey(boCode) && ValidatorUtil.isEmpty(returnMap.get(name)) && !boCode.equals(EntityMeta.CompareTicketMany.code())) {
                returnMap.put(name, typeListMap.get(boCode));
                imageTotalCount += typeListMap.get(boCode);
            }
        }
        // "totalCount" shares the map with the type names, so a type whose display name is
        // "totalCount" would be overwritten.
        returnMap.put("totalCount", imageTotalCount);
        return returnMap;
    }

    /**
     * Builds the update fields from the check results: for each check type, a <type>_key list and
     * a <type>_detail JSON string. Exception and warning types also get a status and info. When
     * the ticket points at an image id that no longer exists, it returns an empty object so
     * nothing gets updated.
     */
    private JSONObject newCheckTicket(Long tenantId, JSONObject ticketJson) {
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        Long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        String tenantCode = ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code());
        CheckParams checkParams = new CheckParams(ticketJson);
        if (imageId!=null&&imageId>0){
            Map<String, Object> imageMap = plainEntityService.findOne(EntityMeta.CompareImage.code(), imageId);
            if(imageMap == null) {
                return new JSONObject();
            }
            checkParams.put("image", new JSONObject(imageMap));
        }
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ConditionQueryRequest request = new RequestBuilder()
                    .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                    .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .build();
            DataCollection<Map<String, Object>> bills = plainEntityService.findByCondition(EntityMeta.CompareBaseBill.code(), request);
            if (bills.getRowNum() > 0) {
                checkParams.put("bill", new JSONObject(bills.getRows().get(0)));
            }
        }
        String isPublic = ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        // IS_PUBLIC code 3 selects the COOP check category. Any other value, including null, uses
        // the compare-ticket category.
        String checkCategory = IsPublic._3.getCode().equals(isPublic) ? CheckCategory.COOP.getCode() : CheckCategory.COMPARE_TICKET.getCode();
        Map<String, Map<String, String>> checkResult = checkExecutor.check(tenantCode, checkCategory, checkParams);
        JSONObject updateJson = new JSONObject();
        checkResult.forEach((type, typeResult) -> {
            updateJson.put( type + "_key", org.springframework.util.StringUtils.collectionToCommaDelimitedString(typeResult.keySet()));
            updateJson.put( type + "_detail", JSON.toJSONString(typeResult));
            CheckTypeEnum checkTypeEnum = CheckTypeEnum.fromCode(type);
            // Check types that CheckTypeEnum does not know still get their _key and _detail
            // fields, but no status fields.
            if (checkTypeEnum ==null) {
                return ;
            }
            switch (checkTypeEnum) {
                case EXCEPTION:
                    if (typeResult.isEmpty()) {
                        updateJson.put("exception_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("exception_info","");
                    } else {
                        updateJson.put("exception_status", YesOrNoEnum.YES.getCode());
                        // Multiple messages are joined with ';'. For example, the values "a" and
                        // "b" become "a;b".
                        updateJson.put("exception_info", String.join(";", typeResult.values()));
                    }
                    break;
                case WARNING:
                    if (typeResult.isEmpty()) {
                        updateJson.put("warning_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("warning_info","");
                    } else {
                        updateJson.put("warning_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("warning_info", String.join(";", typeResult.values()));
                    }
                    break;
                default:
            }
        });
        // Calculation is marked complete when there is no sourceType, or when sourceType is "1"
        // and the ticket has no bill code. Any other sourceType leaves calculate_status unchanged.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("sourceType"))){
            if ("1".equals(ticketJson.getString("sourceType")) && ValidatorUtil.isEmpty(ticketJson.get("bill_code"))){
                updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        } else {
            updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
        }
        return updateJson;
    }

    @Override
    public JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
        return newCheckTicket(tenantId, ticketJson);
    }

    @Override
    public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId, JSONObject entityJson) {
        // No repeat text is returned when the ticket is not flagged as a repeat or has no repeat
        // tag. Copy tickets are also skipped.
        if(null == isRepeat || YesOrNoEnum.NO.getCode().equals(isRepeat) ||  StringHelp.safeIsEmpty(repeatTag)){
            return null;
        }
        Boolean isCopy = entityJson.getBoolean(EntityMeta.Ticket.COPY_FLAG.code());
        //多用途 副本除外
        if(Boolean.TRUE.equals(isCopy))
            return null;
        List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag, ticketId);
        if(org.springframework.util.CollectionUtils.isEmpty(relationEntityList))
            return null;
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        // When the tenant allows multipurpose tickets, relations belonging to copy tickets do not
        // count as repeats.
        if(YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)){
            List<Long> ticketIds = relationEntityList.stream().map(r -> r.getTicketId()).distinct().collect(Collectors.toList());
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, ticketIds);
            ticketEntityList.removeIf(r -> !Boolean.TRUE.equals(r.getCopyFlag()));
            List<Long> copyTicketIds = ticketEntityList.stream().map(r -> r.getId()).distinct().collect(Collectors.toList());
            relationEntityList.removeIf(r -> copyTicketIds.contains(r.getTicketId()));
        }
        StringBuffer buffer = new StringBuffer();
        // Builds one "… 重复;" segment for each remaining relation. An empty string, not null, means
        // every relation was filtered out.
        relationEntityList.forEach(r -> buffer.append("发票同单据号：").append(r.getBillCode()).append("、扫描人：").append(r.getRepeatUserName()).append(" 重复;"));
        return buffer.toString();
    }

    private List<Long> getSysOrgIds(Long tenantId, String purchaserTaxNo){
        List<Long> sysOrgIds = verifyUtils.getSysOrgIds(tenantId);
        // The tenant id itself is added to the org ids. This mutates the list returned by
        // verifyUtils, so that list must be modifiable.
        sysOrgIds.add(tenantId);
        if (ValidatorUtil.isEmpty(purchaserTaxNo)){
            return sysOrgIds;
        }
        Map<String, String> orgParams = Maps.newHashMap();
        orgParams.put("taxNum", purchaserTaxNo);
        JSONArray orgs = orgUtils.getOrgs(tenantId, orgParams);
        for (int i = 0; i < orgs.size(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            sysOrgIds.add(org.getLongValue("orgId"));
        }
        return sysOrgIds;
    }

    @Override
    public void resetLevel(String batchNo,Long createUserId ){

        logger.info("==========resetLevelBatchNo======");
        logger.info("resetLevelBatchNo:{}",batchNo);


        // The level is not calculated while any image in the batch is still unrecognised. The
        // method returns quietly here instead of throwing.
        long noRecCount = newImageService.countNoReCImageByUserIdBatchNo(createUserId, batchNo, EntityMeta.CompareImage.code());
        if(noRecCount>0){
            logger.info("批次未完全识别，取消层级计算。批次：【{}】,用户id: 【{}】",batchNo,createUserId);
            return ;
        }
        List<ImageEntity> imageEntities = imageService.selectNoRelImageByBatchNoCreateUserId(createUserId,batchNo);
        logger.info("重算层级数据：批次：【{}】,{}条",batchNo,imageEntities.size());
        resetLevel(imageEntities,null);
    }

    @Override
    public void resetLevel(Long tenantId, String billCode) {
        logger.info("==========resetLevelbillCode======");
        logger.info("resetLevelbillCode:{}",billCode);

        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId,billCode, EntityMeta.CompareImage.code());
        if(noRecCount>0){
            logger.info("单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】",billCode,tenantId);
            return ;
        }
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId,billCode);
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条",tenantId,billCode,imageEntities.size());
        resetLevel(imageEntities,billCode);
    }

    /**
     * Recomputes how the given images nest, in list order: each bill image opens a group, and each
     * ticket or multi-page image that follows resets the current ticket parent. Later sales-list
     * and attachment images belong to that most recent ticket. The list order is therefore the
     * page order, and reordering it changes which parent each image gets.
     */
    @Override
    public void resetLevel( List<ImageEntity> imageEntities,String billCode){
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // Every image must have a rec status of 2 or 3 before any update is written. One
        // unrecognised image aborts the whole recalculation with an exception, so no partial
        // hierarchy is saved.
        if(imageEntities.stream().anyMatch(entity1 -> !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(entity1.getRecStatus())))) {
            throw new ElephantException("单据未完全识别，取消层级计算。单据号："+billCode);
        }
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Integer isPublic = 1;
        // Every image is assumed to share the tenant of the first image; no per-image tenant is
        // read after this.
        Long tenantId=imageEntities.get(0).getTenantId();
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int  i= 0; i<imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            // A BILL image clears the current ticket, and a TICKET or MANY image clears the
            // current bill, so only one parent is active at a time. An unknown type clears both,
            // which means the images after it get parent id 0 until the next bill or ticket. If
            // fromCode returns null for a type code, the switch throws a NullPointerException.
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL:
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                case FILE:
                    // FILE images are linked to the current ticket only when their ticket code is
                    // the ticket-attachment code. Other files are updated but never enter
                    // attachImages.
                    if (EntityMeta.CompareTicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
            }
            JSONObject update = new JSONObject();
            // Only attachment and sales-list images keep the bill and ticket parent ids tracked
            // above. Every other image, including bills and tickets themselves, is written with 0
            // in both fields.
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
            }else{
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
            }
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            // A zero update count is only logged. The image id is still added to imageIds and is
            // still passed on to hooking.
            Integer count = imageService.updateByParam(entity.getId(), update);
            if(count==0){
                logger.warn("影像更新计算状态失败");
            }
            imageIds.add(entity.getId());
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("autoHookImages:billCode{},imageIds:{}",billCode,imageIds);
        // Hooking runs only for the bill-code overload. The batch overload passes a null bill
        // code, so those images are recalculated but never hooked. isPublic comes from the last
        // BILL image seen, and stays 1 if there was none.
        if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
            autoHookImages(tenantId,billCode,imageIds,isPublic);
        }
        // This is called even when attachImages is empty. Keys are attachment or sales image ids
        // and values are their parent ticket image ids, where 0 means no ticket preceded them.
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }

}
