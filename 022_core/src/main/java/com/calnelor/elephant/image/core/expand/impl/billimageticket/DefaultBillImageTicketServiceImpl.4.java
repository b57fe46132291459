package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected ImageReturnService imageReturnService;

    @Autowired
    protected VerifyUtils verifyUtils;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId) {
        // Null, NO, or a blank repeat tag all mean "not a repeat", which gives null rather than an
        // empty string.
        if(null == isRepeat || YesOrNoEnum.NO.getCode().equals(isRepeat) || StringHelp.safeIsEmpty(repeatTag)){
            return null;
        }
        //当前发票
        BillTicketRelationEntity self = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag,ticketId);
        //其它发票
        List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag,ticketId);
        if(CollectionUtils.isEmpty(relationEntityList)){
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        // Only relations scanned strictly earlier than this ticket are listed, so the first
        // scanner gets an empty string while later ones name the earlier bills. The result is ""
        // when no other relation is older. A null scan time on either side throws.
        relationEntityList.stream().filter(billTicketRelationEntity -> self.getScanCreateTime()
                .after(billTicketRelationEntity.getScanCreateTime()))
                .forEach(r->buffer.append("发票同单据号：")
                        .append(r.getBillCode())
                        .append("、扫描人：")
                        .append(r.getRepeatUserName())
                        .append(" 重复;"));
        return buffer.toString();
    }

    private List<Long> getSysOrgIds(Long tenantId, String purchaserTaxNo) {
        List<Long> sysOrgIds = verifyUtils.getSysOrgIds(tenantId);
        // The tenant id is appended to the org ids so tenant-level data also matches. This changes
        // the list returned by verifyUtils directly.
        sysOrgIds.add(tenantId);
        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return sysOrgIds;
        }
        Map<String, String> orgParams = Maps.newHashMap();
        orgParams.put("taxNum", purchaserTaxNo);
        JSONArray orgs = orgUtils.getOrgs(tenantId, orgParams);
        for (int i = 0; i < orgs.size(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            // Each org registered under the purchaser tax number is added. getLongValue yields 0
            // when "orgId" is absent.
            sysOrgIds.add(org.getLongValue("orgId"));
        }
        return sysOrgIds;
    }

    @Override
    public void checkLegalPerson(Long tenantId,String ticketCode, JSONObject entityJson, Map<String,
                                 ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer,
                                 StringBuffer warnBuffer) {
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_check_legalperson",Boolean.class,false);
        if(!isSupport){
            return;
        }
        // A passed-in dictionary avoids one lookup per ticket; when it is null it is loaded here,
        // and on a duplicate item code the first entry wins.
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        if(null == dictionaryMap) {
            //查出提示信息表中的内容
            List<ConfigDictionaryItem> dictionaryItemList =
                    configDictionaryService.selectItems(tenantId,
                            "ticket_check_content");
            newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(
                    ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = entityJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if(null == newDictionaryMap || newDictionaryMap.get(newTicketCode) == null){
            return;
        }
        ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
        if(!dictionaryItem.isCheckLegal()){
            return;
        }
        // A missing purchaser tax number or name is sent as "" rather than null.
        String taxNum = entityJson.get("purchaser_tax_no") != null ? entityJson.getString("purchaser_tax_no") : "";
        String taxNumName = entityJson.get("purchaser_name") != null ? entityJson.getString("purchaser_name") : "";
        try {
            boolean isExist = verifyUtils.checkLegalPerson(tenantId,taxNum,taxNumName);
            if(isExist){
                return;
            }
        } catch (Exception e) {
            logger.error("法人主数据检测异常",e);
            // A failure in the legal-person check is reported at the configured level: YES goes to
            // exceptions, NO to warnings, and any other level is dropped. No configured remark is
            // added in that case.
            if(YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())){
                exceBuffer.append("法人主数据检测异常;");
            } else if(YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())){
                warnBuffer.append("法人主数据检测异常;");
            }
            return;
        }
        // Reached only when the purchaser is not found; the configured remark is appended without
        // a separator.
        if(YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())){
            exceBuffer.append(dictionaryItem.getLegalRemark());
        } else if(YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())){
            warnBuffer.append(dictionaryItem.getLegalRemark());
        }
    }

    @Override
    public void resetLevel(String batchNo, Long createUserId) {
        logger.info("resetLevelBatchNo:{}", batchNo);
        //校验单据已完全识别
        long noRecCount = newImageService.countNoReCImageByUserIdBatchNo(createUserId,batchNo, EntityMeta.Image.code());
        // Any image not yet recognized in the batch cancels the level calculation quietly, unlike
        // the list overload, which throws.
        if(noRecCount > 0){
            logger.info("批次未完全识别，取消层级计算。批次：【{}】,用户id: 【{}】",batchNo,createUserId);
            return;
        }
        //重置数据
        List<ImageEntity> imageEntities = imageService.selectNoRelImageByBatchNoCreateUserId(createUserId,batchNo);
        logger.info("重算层级数据：批次：【{}】,{}条",batchNo,imageEntities.size());
        // A null bill code makes the shared routine skip automatic hooking and recalculate repeat
        // state.
        this.resetLevel(imageEntities, null);
    }

    @Override
    public void resetLevel(Long tenantId, String billCode) {
        logger.info("resetLevelbillCode:{}",billCode);
        //校验单据已完全识别
        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId,billCode, EntityMeta.Image.code());
        if(noRecCount > 0){
            logger.info("单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】",billCode,tenantId);
            return;
        }
        //重置数据
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条",tenantId,billCode,imageEntities.size());
        this.resetLevel(imageEntities, billCode);
    }

    @Override
    public void resetLevel(List<ImageEntity> imageEntities, String billCode) {
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // Every image must be in recognition status _2 or _3; one unfinished image aborts the
        // whole list, so no image gets a half-computed level.
        if(imageEntities.stream().anyMatch(entity ->
                !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))){
            throw new ElephantException("单据未完全识别，取消层级计算。单据号：" + billCode);
        }
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Integer isPublic = 1;
        // The tenant is taken from the first image; the list is assumed to belong to one tenant.
        Long tenantId = imageEntities.get(0).getTenantId();
        String openResetLevel = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.OPEN_RESET_LEVEL.code());
        Map<Long,Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        // The level comes from list order. A BILL or TICKET/MANY row sets the parent ids used by
        // the FILE, SALES and ATTACHMENT rows after it, so a reordered list attaches children to
        // the wrong parent.
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            //计算层级
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                //业务单据
                case BILL:
                    // The public flag of the most recent BILL row is the one later passed to
                    // automatic hooking; with no BILL row it stays 1.
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                //业务单据下发票或多票
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                //票文件
                case FILE:
                    if (EntityMeta.TicketAttachment.code().equals(entity.getTicketCode())) {
                        // Only FILE rows whose ticket code is the ticket attachment code are
                        // linked; other files keep no ticket parent.
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    // Maps the attachment or sales image id to the ticket image seen most
                    // recently; 0 means no ticket came before it. The map is written to tickets
                    // only after the loop.
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                //单据相关或票相关
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            JSONObject update = new JSONObject();
            // Only ticket-attachment and sales-list images keep parent ids; every other image is
            // written with 0/0. When the setting is "0", even these get 0/0, and since the local
            // variables are cleared here, the next rows also start from 0 until a new BILL or
            // TICKET row.
            if (Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())) {
                if (YesNo._0.getCode().equals(openResetLevel)) {
                    billImageId = 0L;
                    ticketImageId = 0L;
                }
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
            } else {
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
            }
            update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            //更新计算状态
            Integer count = imageService.updateByParam(entity.getId(), update);
            // A zero update count is only logged; the image is still added to the hook list and
            // the loop goes on.
            if (count == 0) {
                logger.warn("影像更新计算状态失败");
            }

            imageIds.add(entity.getId());
            if(Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())){
                this.setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("autoHookImages:billCode{},imageIds:{}", billCode, imageIds);
        // With a bill code the images are hooked to that bill. Without one, for example when
        // called by batch number, only the repeat and reuse state is recalculated.
        if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
            autoHookImages(tenantId, billCode, imageIds,isPublic);
        } else {
            //不自动匹配时，重新计算重复状态
            checkTicketRepeatAndReuse(tenantId,imageIds,OperateEnum.HOOK,billCode);
        }
        // Runs even when the map is empty, after all images have been updated.
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }



    /**
     * Same level calculation as resetLevel, but it writes only rows whose stored ids change and
     * never hooks or recalculates repeat state.
     */
    @Override
    public void onlyResetLevel(Long tenantId, String billCode) {
        logger.info("==========onlyResetLevel======");
        logger.info("onlyResetLevelBillCode:{}",billCode);
        //校验单据已完全识别
        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId,billCode, EntityMeta.Image.code());
        if(noRecCount > 0){
            logger.info("only单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】",billCode,tenantId);
            return;
        }
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId,billCode);
        logger.info("only重算层级数据：租户【{}】单号【{}】,{}条",tenantId,billCode,imageEntities.size());
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        if(imageEntities.stream().anyMatch(entity ->
                !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))){
            throw new ElephantException("only单据未完全识别，取消层级计算。单据号：" + billCode);
        }
        String openResetLevel = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.OPEN_RESET_LEVEL.code());
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Map<Long,Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            //计算层级
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                //业务单据
                case BILL:
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                //业务单据下发票或多票
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                //票文件
                case FILE:
                    if (EntityMeta.TicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                //单据相关或票相关
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            JSONObject update = new JSONObject();
            boolean isUpdate;
            if (Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())) {
                if (YesNo._0.getCode().equals(openResetLevel)) {
                    billImageId = 0L;
                    ticketImageId = 0L;
                }
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
                // Long.equals is false when the stored id is null, so a null stored id always
                // counts as changed.
                isUpdate = !(billImageId.equals(entity.getBillImageId())
                        && ticketImageId.equals(entity.getTicketImageId()));
            } else {
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
                // For other images an update is needed only when a stored id is non-null and
                // non-zero; null and 0 both count as already cleared.
                isUpdate = (entity.getBillImageId() != null && !new Long(0L).equals(entity.getBillImageId()))
                        || (entity.getTicketImageId() != null && !new Long(0L).equals(entity.getTicketImageId()));
            }
            if (isUpdate) {
                //更新计算状态
                Integer count = imageService.updateByParam(entity.getId(), update);
                if (count == 0) {
                    logger.warn("影像更新计算状态失败");
                }
            } else {
                // An unchanged image is dropped from the map, so the ticket table is not written
                // for it.
                attachImages.remove(entity.getId());
            }

            imageIds.add(entity.getId());

            if(Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.TicketSalesList.code()).contains(entity.getTicketCode())){
                this.setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("only autoHookImages:billCode{},imageIds:{}", billCode, imageIds.toString());
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }



    @Override
    public boolean backBillInfoAndLog(List<String> billCodes,
                                                Integer backType, Integer backReason, String backRemark, Long createUser,
                                                String userName,Long tenantId) {
        if(ValidatorUtil.isEmpty(billCodes)){
            return false;
        }
        // Logs are written only when at least one bill row was rolled back. A bill-level log is
        // written for each code that still resolves to a bill, and an image-level log for each
        // image already in BACK return status.
        if(baseBillService.backBillInfo(tenantId,billCodes, backType,backReason,
                backRemark,userName) > 0){
            // 回退日志
            billCodes.forEach(billCode -> {
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if(ValidatorUtil.isNotEmpty(baseBillEntity)) {
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId,billCode,null, backType, backReason,
                            backRemark, createUser, userName, false, LogOperateTypeEnum.BACK.getCode(),
                            "","",""));
                }
                //批量回退 增加影像回退
                List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId,billCode);
                if(!CollectionUtils.isEmpty(imageEntities)) {
                    //过滤回退状态的影像
                    List<ImageEntity> returnImageList = imageEntities.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(returnImageList)){
                        returnImageList.forEach(r-> imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId,"",r.getId(), backType, r.getReturnReason(),
                                r.getReturnRemark(), createUser, userName, false, LogOperateTypeEnum.BACK.getCode(),
                                "","","")));
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void updateManyExceWarnData(Long imageID) {
        //找出影像关联的票
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        // The size check adds nothing beyond isEmpty; either way no tickets means nothing to
        // update.
        if(CollectionUtils.isEmpty(entityList) || entityList.size() <= 0){
            return;
        }
        Long manyId = 0L;
        Integer exceNum = 0;
        Integer warnNum = 0;
        Integer imageNum = 0;
        StringBuffer exceBuffer = new StringBuffer();
        StringBuffer warnBuffer = new StringBuffer();
        for (TicketEntity r : entityList) {
            // The "ticketMany" row is not counted. It only supplies the parent id, and when
            // several exist the last one found wins.
            if("ticketMany".equals(r.getTicketCode())){
                Map<String,Object> entityMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(),
                        r.getId());
                if(null != entityMap){
                    // Throws if the returned map has no "id".
                    manyId = Long.valueOf(entityMap.get("id").toString());
                }
                continue;
            }
            //计算异常数
            if(YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())){
                exceNum++;
            }
            //计算异常内容
            if(!StringHelp.safeIsEmpty(r.getExceptionInfo())){
                exceBuffer.append(r.getExceptionInfo());
            }
            //计算警告数
            if(YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())){
                warnNum++;
            }
            //计算警告内容
            if(!StringHelp.safeIsEmpty(r.getWarningInfo())){
                warnBuffer.append(r.getWarningInfo());
            }
            //数量加1
            imageNum++;
        }
        //更新多票
        if(manyId > 0){
            ticketService.updateTicketByParam(manyId,"ticketMany",
                    ticketService.setTicketManyEntity(exceNum,warnNum,exceBuffer,
                            warnBuffer,imageNum));
        }
    }

}
