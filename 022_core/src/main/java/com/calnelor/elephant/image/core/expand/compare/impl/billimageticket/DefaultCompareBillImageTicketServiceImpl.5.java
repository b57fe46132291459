package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@Primary
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {
    @Override
    public void onlyResetLevel(Long tenantId, String billCode) {
        logger.info("==========onlyResetLevel======");
        logger.info("onlyResetLevelBillCode:{}", billCode);
        //如果单据未完成识别，直接返回
        long noRecCount = newImageService.countNoReCImageByBillCode(tenantId, billCode, EntityMeta.CompareImage.code());
        // Level calculation needs a finished recognition of the whole bill, so it stops quietly
        // while any image is still unrecognised.
        if (noRecCount > 0) {
            logger.info("only单据未完全识别，取消层级计算。单据号：【{}】,租户id: 【{}】", billCode, tenantId);
            return;
        }
        //查询影像
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        logger.info("only重算层级数据：租户【{}】单号【{}】,{}条", tenantId, billCode, imageEntities.size());
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // This is a second guard on the loaded entities. Every image must have recStatus code 2 or
        // 3; otherwise an exception is thrown instead of returning silently.
        if (imageEntities.stream().anyMatch(entity ->
                !Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))) {
            throw new ElephantException("only单据未完全识别，取消层级计算。单据号：" + billCode);
        }
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        // Hierarchy follows the nearest-parent rule. Images come in the order returned by
        // selectImageByBillCode, and each sales list or attachment takes the most recent BILL or
        // TICKET/MANY image seen before it. Example: for the order [BILL 10, TICKET 11, ATTACHMENT
        // 12], image 12 is mapped to ticket image 11.
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL:
                    billImageId = entity.getId();
                    // A new bill image ends the scope of the previous ticket, so later attachments
                    // are not attached to a ticket that came before this bill.
                    ticketImageId = 0L;
                    break;
                case TICKET:
                case MANY:
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                // FILE images are linked to the current ticket only when their ticketCode is the
                // ticket-attachment code; any other FILE leaves both the mapping and the running
                // ids unchanged.
                case FILE:
                    //如果是附件,设置ticketimageId
                    if (EntityMeta.CompareTicketAttachment.code().equals(entity.getTicketCode())) {
                        attachImages.put(entity.getId(), ticketImageId);
                    }
                    break;
                case SALES:
                case ATTACHMENT:
                    //如果是来源于销货清单或者附件，根据临近原则来匹配上级影像
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                // Any other image type resets both ids, so attachments that follow it get 0 as
                // their parent until a new BILL or TICKET appears.
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            JSONObject update = new JSONObject();
            boolean isUpdate;
            //销货清单、附件，取计算出的上级影像
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                update.put("bill_image_id", billImageId);
                update.put("ticket_image_id", ticketImageId);
                //是否更新以新的计算状态
                isUpdate = !billImageId.equals(entity.getBillImageId()) || !ticketImageId.equals(entity.getTicketImageId());
            }
            //发票、票据以及其它影像，直接置为空
            else {
                update.put("bill_image_id", 0L);
                update.put("ticket_image_id", 0L);
                //层级存在非0值
                isUpdate = (entity.getBillImageId() != null && !new Long(0).equals(entity.getBillImageId()))
                        || (entity.getTicketImageId() != null && !new Long(0).equals(entity.getTicketImageId()));
            }
            if (isUpdate) {
                Integer count = imageService.updateByParam(entity.getId(), update);
                if (count == 0) {
                    logger.warn("影像更新计算状态失败");
                }
            } else {
                //层级与原始值一致，则过滤这一条移除
                attachImages.remove(entity.getId());
            }
            imageIds.add(entity.getId());
            if (Arrays.asList(EntityMeta.CompareTicketAttachment.code(), EntityMeta.CompareTicketSalesList.code()).contains(entity.getTicketCode())) {
                // This runs for every sales list or attachment, even when isUpdate is false, using
                // the running ticketImageId.
                setAnnexOrgId(tenantId, billCode, ticketImageId, entity.getId());
            }
        }
        logger.info("only autoHookImages:billCode{},imageIds:{}", billCode, imageIds.toString());
        //更新销货清单的上级影像
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }
    @Override
    public boolean backBillInfoAndLog(List<String> billCodes, Integer backType, Integer backReason, String backRemark, Long createUser, String userName, Long tenantId) {
        // Logging only happens when at least one bill row was updated. The method returns false,
        // and writes no log, when nothing changed.
        if(baseBillService.backBillInfo(tenantId, billCodes, backType, backReason, backRemark, userName) > 0){
            billCodes.stream().forEach(billCode -> {
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if(ValidatorUtil.isNotEmpty(baseBillEntity)){
                    // One return record is written per existing bill, with an empty image id.
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(
                            tenantId, billCode, null, backType, backReason, backRemark, createUser, userName, false, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
                }
                List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
                if (!CollectionUtils.isEmpty(imageEntities)) {
                    // Separate return records are written for each image already in BACK return
                    // status, using that image's own reason and remark in place of the request
                    // values.
                    List<ImageEntity> returnImageList = imageEntities.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(returnImageList)){
                        returnImageList.forEach(r -> {
                            imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(
                                    tenantId, "", r.getId(), backType, r.getReturnReason(), r.getReturnRemark(), createUser, userName, false, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
                        });
                    }
                }
            });
            return true;
        } else{
            return false;
        }
    }
    /** 汇总多票多明细的异常警告信息 */
    @Override
    public void updateManyExceWarnData(Long imageID) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        // The size check adds nothing to the isEmpty test.
        if(!CollectionUtils.isEmpty(entityList) && entityList.size() > 0){
            Long manyId = 0L;
            Integer exceNum =0,warnNum = 0,imageNum = 0;
            StringBuffer exceBuffer = new StringBuffer();
            StringBuffer warnBuffer = new StringBuffer();
            for (TicketEntity r : entityList) {
                // The MANY ticket itself is not counted. Only its child record id is looked up;
                // when several MANY tickets exist, the last one found wins.
                if(EntityMeta.CompareTicketMany.code().equals(r.getTicketCode())){
                    Map<String, Object> entityMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), r.getTicketCode(), r.getId());
                    if(null != entityMap){
                        manyId = Long.valueOf(entityMap.get("id").toString());
                    }
                } else {
                    if(YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())){
                        exceNum++;
                    }
                    if(!StringHelp.safeIsEmpty(r.getExceptionInfo())){
                        exceBuffer.append(r.getExceptionInfo());
                    }
                    if(YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())){
                        warnNum++;
                    }
                    if(!StringHelp.safeIsEmpty(r.getWarningInfo())){
                        warnBuffer.append(r.getWarningInfo());
                    }
                    imageNum++;
                }
            }
            // Totals are written only when a MANY child record was found; manyId stays 0
            // otherwise.
            if(manyId > 0l){
                ticketService.updateTicketByParam(manyId, EntityMeta.CompareTicketMany.code(), ticketService.setTicketManyEntity(exceNum, warnNum, exceBuffer, warnBuffer, imageNum));
            }
        }
    }

    /** 判断影像是否异常或警告 */
    @Override
    public void updateImageExceWarnData(Long tenantId, Long imageID) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if(CollectionUtils.isEmpty(entityList)){
            return;
        }
        StringBuffer exceBuff = new StringBuffer();
        StringBuffer warnBuff = new StringBuffer();
        StringBuffer relExceBuff = new StringBuffer();
        StringBuffer relwarnBuff = new StringBuffer();

        // MANY summary tickets are skipped so their aggregated text is not counted twice.
        entityList.stream().filter(r -> !EntityMeta.CompareTicketMany.code().equals(r.getTicketCode())).forEach(r -> {
            if(ValidatorUtil.isNotEmpty(r.getExceptionInfo())){
                exceBuff.append(r.getExceptionInfo());
            }
            if(ValidatorUtil.isNotEmpty(r.getRelExceptionInfo())){
                relExceBuff.append(r.getRelExceptionInfo());
            }
            if(ValidatorUtil.isNotEmpty(r.getWarningInfo())){
                warnBuff.append(r.getWarningInfo());
            }
            if(ValidatorUtil.isNotEmpty(r.getRelWarningInfo())){
                relwarnBuff.append(r.getRelWarningInfo());
            }
        });
        Integer status = ImageExceptionStatusEnum.NO.getCode();
        // Error has priority over warning. Relation exception or warning text also raises the
        // status, but only the ticket's own texts are stored in the info fields.
        if(ValidatorUtil.isNotEmpty(exceBuff.toString() + relExceBuff.toString())){
            status = ImageExceptionStatusEnum.ERROR.getCode();
        } else if(ValidatorUtil.isNotEmpty(warnBuff.toString() + relwarnBuff.toString())){
            status = ImageExceptionStatusEnum.WARNING.getCode();
        }
        ImageEntity update = new ImageEntity();
        update.setId(imageID);
        update.setExceptionStatus(status);
        update.setExceptionInfo(exceBuff.toString());
        update.setWarningInfo(warnBuff.toString());
        imageService.updateImageSelective(update);
    }
    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        boolean flag = imageService.unhookImages(tenantId, billCode, imageIds);
        // Follow-up work runs only when the unhook succeeded. Reuse checks run before the ticket
        // bill code is cleared, and the recompute message for the bill is sent last.
        if (flag) {
            //校验重复复用
            checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.UN_HOOK, billCode);
            //更新发票冗余单号
            ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, null);
            //发送单据异常重算消息
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source","影像脱挂重算单据");
            Map<String, Object> headers = new HashMap<>();
            // The tenant code travels in the message headers so the consumer can route by tenant.
            headers.put("tenantCode",multiOQSUtil.getTenantCodeByTenantId(tenantId));
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueueCompare", paramMap, headers);
        }
        return flag;
    }
    /* 只删除没有关联发票的影像 */
    @Override
    public void checkDeleteImage(Long tenantId, List<Long> imageIds) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if(CollectionUtils.isEmpty(entityList)){
            deleteImages(tenantId, imageIds);
        } else {
            // Images referenced by any ticket are kept. Only the ids with no matching
            // ticket.imageId are deleted.
            List<Long> tempIdList = imageIds.stream().filter(r -> {
                return !entityList.stream().anyMatch(i -> i.getImageId().equals(r));
            }).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(tempIdList)){
                deleteImages(tenantId, tempIdList);
            }
        }
    }
    /**
     * 校验发票重复和复用
     * @param tenantId
     * @param ticketIds
     */
    @Override
    public void checkTicketReuse(Long tenantId, List<Long> ticketIds){
        // 是否支持自动复用
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
        if(!isSupport){
            return;
        }
        // The same paramMap is shared across all tickets and both update passes. Each pass
        // overwrites is_reuse and reuse_tag, while is_repeat and repeat_tag stay in the map for
        // later passes once set.
        Map<String, Object> paramMap = Maps.newHashMap();
        List<TicketEntity> ticketList = ticketService.selectBaseTicket(tenantId, ticketIds);
        if(CollectionUtils.isEmpty(ticketList)){
            return;
        }
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        // When dictionary items have the same itemCode, the first one is kept.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        ticketList.forEach(item ->{
            // 根据发票id，发票代码 查询发票识别信息
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID(
                    EntityMeta.CompareTicket.code(), item.getTicketCode(), item.getId());
            // Tickets are skipped when they have no recognition record or their type has no
            // repeat-field config.
            if(null != ticketMap && dictionaryMap.containsKey(item.getTicketCode())){
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, new RequestBuilder());
                if(CollectionUtils.isEmpty(itemList)){
                    // Inside forEach, this return only skips the current ticket.
                    return;
                }
                List<Map<String, Object>> hookedList =  Lists.newArrayList();
                List<Map<String, Object>> unReuseList =  Lists.newArrayList();
                List<Map<String, Object>> reuseList =  Lists.newArrayList();
                // 按已复用、已挂接、未复用分组
                itemList.forEach(r -> {
                    // Reuse takes precedence over hooked. These toString calls assume that
                    // is_reuse, is_hooked, is_repeat, bill_code and create_user_name are non-null
                    // in every row.
                    if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())){
                        reuseList.add(r);
                    } else if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_hooked").toString())){
                        hookedList.add(r);
                    } else{
                        unReuseList.add(r);
                    }
                });
                if(!CollectionUtils.isEmpty(reuseList)){
                    // Two or more reused rows form a reuse group that also absorbs the hooked
                    // rows. A single reused row is demoted to unreused, so it is cleared below.
                    if(reuseList.size() >= 2){
                        reuseList.addAll(hookedList);
                    }else{
                        unReuseList.addAll(reuseList);
                        reuseList.clear();
                    }
                }else{
                    // With no existing reuse, hooked duplicates become reused only when at least
                    // one of their bills is locked or submitted.
                    List<String> billCodes = hookedList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString())).map(r -> r.get("bill_code").toString()).distinct().collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(billCodes)) {
                        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                        if(lookCount > 0){
                            reuseList.addAll(hookedList);
                        }
                    }
                }


                // 在复用列表中生成reuseTag, 判断数量决定更新发票是否复用
                if(!CollectionUtils.isEmpty(reuseList)){
                    // One new reuse_tag per ticket groups every row reused in this pass.
                    String uuId = UUID.randomUUID().toString();
                    // 更新为已复用
                    paramMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                    paramMap.put("reuse_tag", uuId);
                    // 清空重复复用标记
                    paramMap.put("is_repeat", YesOrNoEnum.NO.getCode());
                    paramMap.put("repeat_tag", "");
                    reuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        // The reuse record is inserted and the bill-ticket relation deleted only
                        // when the ticket row was actually updated.
                        if(updateCount > 0){
                            BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, ticketCode, uuId,
                                    tenantId, r.get("bill_code").toString(), r.get("create_user_name").toString());
                            billTicketReuseService.insertBillTicketReuse(entity);
                            billTicketRelationService.deleteBillTicketRelation(subId, ticketCode);
                        }
                    });
                }
                // 将未复用的发票清空复用标记
                if(!CollectionUtils.isEmpty(unReuseList)){
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", "");
                    unReuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if(updateCount > 0){
                            billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        }
                    });
                }
            }
        });
    }
    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String billCode){
        // 查询发票
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // With no tickets on the images, only the bill's recognition info is refreshed, and only
        // when a bill code is given.
        if(CollectionUtils.isEmpty(ticketEntityList)){
            if(ValidatorUtil.isNotEmpty(billCode)){
                updateRecogBillInfo(tenantId, billCode);
            }
            return;
        }

        //处理发票明细连带信息
        handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
        //处理销货清单连带信息
        if(operateEnum == OperateEnum.HOOK){
            handleSalesList(tenantId, ticketEntityList, operateEnum);
        }

        handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    }
    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String billCode){
        // This is the single-ticket variant of the image-based overload above, with the same order
        // of steps.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, Arrays.asList(ticketId));
        if(CollectionUtils.isEmpty(ticketEntityList)){
            if(!StringHelp.safeIsEmpty(billCode)){
                updateRecogBillInfo(tenantId,billCode);
            }
            return;
        }

        //处理发票明细连带信息
        handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
        //处理销货清单连带信息
        if(operateEnum == OperateEnum.HOOK){
            handleSalesList(tenantId, ticketEntityList, operateEnum);
        }
        handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    }

    @Autowired
    protected CompareBaseBillService baseBillService;    //大象单据
    @Autowired
    protected CompareImageService imageService;    //大象影像
    @Autowired
    protected CompareTicketService ticketService;    //发票
    @Autowired
    protected MQUtils rabbitmqUtils;
    @Autowired
    protected ImageReturnService imageReturnService;
    @Autowired
    protected ConfigSettingsService configSettingsService;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    protected BillTicketRelationService billTicketRelationService;
    @Autowired
    protected BillTicketReuseService billTicketReuseService;
    @Autowired
    private MultiOQSUtil multiOQSUtil;
    @Autowired  private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());
}
