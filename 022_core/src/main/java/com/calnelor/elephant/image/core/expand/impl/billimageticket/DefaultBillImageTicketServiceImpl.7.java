package com.calnelor.elephant.image.core.expand.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
    protected MQUtils rabbitmqUtils;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected FileService fileService;

    @Autowired
    protected ImageFileService imageFileService;

    @Autowired
    protected MultiOQSUtil multiOQSUtil;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 只处理子项挂勾后 重算服务
     */
    private void onlyItemhookRepeatAndReuse(Map<String, Object> update, Map<String, Object> itemMap, Long ticketId, String ticketCode) {
        // The reset values go into the caller's map before any check, so the caller holds them
        // even when neither flag matches.
        update.put("is_repeat", YesOrNoEnum.NO.getCode());
        update.put("repeat_tag", "");
        update.put("is_reuse", YesOrNoEnum.NO.getCode());
        update.put("reuse_tag", "");
        // The flag is compared as the string form of the code, so an itemMap value stored as a
        // number never matches here.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_repeat")) && itemMap.get("repeat_tag") != null) {
            String repeatTag = itemMap.get("repeat_tag").toString();
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                String source = "编辑单证保存后重算单证重复";
                // With more than two tickets in the group, only this ticket is unhooked and the
                // rest stay flagged as repeats; every member is still queued for a recheck.
                if (relationEntityList.size() > 2) {
                    Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
                    if (updateCount > 0) {
                        //删除挂钩关系
                        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                        relationEntityList.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算单证重复"));
                    }
                }else{
                    relationEntityList.forEach(r -> {
                        Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), update);
                        if (updateCount > 0) {
                            //删除挂钩关系
                            billTicketRelationService.deleteBillTicketRelation(r.getTicketId(), r.getTicketCode());
                        }
                    });
                    relationEntityList.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算单证重复"));
                }

            }

        }
        // Runs independently of the repeat branch, so a ticket flagged both ways is removed from
        // both groups.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_reuse")) && itemMap.get("reuse_tag") != null) {
            String reuseTag = itemMap.get("reuse_tag").toString();
            String source = "编辑单证保存后重算单证复用";
            deleteReuseData(ticketId, update, ticketCode, reuseTag, "编辑单证保存后重算单证复用");
        }
    }

    @Override
    public void deleteReuseData(Long ticketId, Map<String, Object> paramMap, String ticketCode, String reuseTag, String source) {
        List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
        if (!CollectionUtils.isEmpty(reuseEntities)) {
            // Same split as for repeat groups: above two entries only the given ticket leaves the
            // reuse group; at two or fewer the whole group is dissolved.
            if (reuseEntities.size() > 2) {
                Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, paramMap);
                if (updateCount > 0) {
                    //删除复用关系
                    billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                    reuseEntities.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), source));
                }
            }else{
                // Each ticket is unhooked only if its own row update succeeded; the recheck
                // message below is sent for every entry regardless.
                reuseEntities.forEach(r -> {
                    Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), paramMap);
                    if (updateCount > 0) {
                        //删除复用关系
                        billTicketReuseService.deleteBillTicketReuse(r.getTicketId(), r.getTicketCode());
                    }
                });
                reuseEntities.forEach(r -> sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), source));
            }

        }
    }

    /**
     * Every item must carry non-null "is_repeat" and "is_reuse" values, since they are read with
     * toString(); the else branch also needs "id" and "ticket_code".
     */
    public void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode, String operateName, String billCode) {
        JSONObject update = new JSONObject();
        List<String> tempList = Lists.newArrayList();
        //获取重复tag
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString())
                && null != r.get("repeat_tag")).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList()));
        //获取复用tag
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())
                && null != r.get("reuse_tag")).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList()));
        // Takes the first non-empty repeat tag among the items; it is used for both relation
        // lookups below even when several tags exist.
        String repeatTag = (String) itemList.stream().filter(item -> ValidatorUtil.isNotEmpty(item.get("repeat_tag")))
                .map(item -> item.get("repeat_tag")).findFirst().orElse(null);
        Date nowScanCreateTime = null;
        // The count mixes repeat and reuse tags from all items. For example, two repeat tags plus
        // one reuse tag gives 3 and takes the single-ticket path.
        if (tempList.size() > 2) {
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            //获取单证的挂钩关系
            BillTicketRelationEntity nowBillTicketRelationEntity = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
            // The scan time is read before the delete, because the relation row no longer exists
            // afterwards.
            nowScanCreateTime = nowBillTicketRelationEntity.getScanCreateTime();
            if (updateCount > 0) {
                //删除挂钩关系
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                //删除复用关系
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);

                //判断是否解除的是优先级单证
                BillTicketRelationEntity billTicketRelationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                Long updateTicketId = billTicketRelationEntity.getTicketId();

                //删除挂钩关系
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                //删除复用关系
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                // Only when the ticket being unhooked is the one returned here is the group's
                // earliest remaining ticket also cleared of its repeat flag.
                if(ticketId.equals(updateTicketId)){
                    BillTicketRelationEntity relationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("is_repeat",YesOrNoEnum.NO.getCode());
                    updateJson.put("repeat_tag","");
                    // The update uses this ticket's code with the other ticket's id.
                    ticketService.updateTicketByParam(relationEntity.getTicketId(), ticketCode, updateJson);
                }
            }
        } else {
            // One shared map is refilled with the same reset values for each item and applied to
            // every item in the list.
            itemList.forEach(r -> {
                update.put("is_repeat", YesOrNoEnum.NO.getCode());
                update.put("repeat_tag", "");
                update.put("is_reuse", YesOrNoEnum.NO.getCode());
                update.put("reuse_tag", "");
                Long subId = Long.valueOf(r.get("id").toString());
                String subtTicketCode = r.get("ticket_code").toString();
                Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
                if (updateCount > 0) {
                    //删除挂钩关系
                    billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                    //删除复用关系
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        // nowScanCreateTime stays null unless the more-than-two branch ran.
        sendTicketExceptionAndWarn(itemList, billCode,nowScanCreateTime);
    }

    @Override
    public void sendTicketMq(Long tenantId, Long ticketId, String ticketCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", source);
        Map<String, Object> headers = new HashMap<>();
        // The tenant code goes in a header, so consumers of the queue can resolve the tenant
        // without looking up the id.
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // Callers send this after the relation rows are deleted, so the recheck sees the ticket
        // already unhooked.
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap,headers);

    }

    /**
     * 判断是否可提交
     *
     * @param billCode 单号
     * @return boolean true 可提交,false不可提交
     */
    @Override
    public boolean checkCommitStatus(Long tenantId, String billCode) {
        //判断是否存在未完成计算的影像
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        // The checks run cheapest-first and stop at the first failure: images, then tickets, then
        // the bill's own state.
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return false;
        }

        //判断是否存在状态不为完成计算的单证
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return false;
        }

        //判断单据计算状态是否为完成计算
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // A missing bill counts as not submittable rather than raising an error.
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return false;
        }
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}未完成计算", billCode);
            return false;
        }

        //不是待提交、已退回，或暂挂起状态不可提交
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}非待提交、已退回、或暂挂起状态不可提交", billCode);
            return false;
        }
        return true;
    }

    /**
     * 判断是否可提交
     *
     * @param billCode 单号
     * @return Tuple2 第一项 true 可提交,false不可提交;第二项为不可提交的原因
     */
    @Override
    public Tuple2<Boolean, String> checkCommit(Long tenantId, String billCode) {
        //判断是否存在未完成影像转换
        Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
        // Unlike checkCommitStatus, this also requires finished file transformation and, at the
        // end, no exception tickets. The second value is a readable reason, or "" on success.
        if (noFinishTransformCount > 0) {
            logger.info("billCode:{}下的影像文件未完成转换", billCode);
            return new Tuple2<>(false, billCode + "下的影像文件未完成转换");
        }
        //判断是否存在未完成计算的影像
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的影像未完成计算");
        }

        //判断是否存在状态不为完成计算的单证
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的单证未完成计算");
        }

        //判断单据计算状态是否为完成计算
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return new Tuple2<>(false, "未查询到该单据号:" + billCode);
        }
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}未完成计算", billCode);
            return new Tuple2<>(false, billCode + "未完成计算");
        }

        //不是待提交、已退回，或暂挂起状态不可提交
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}非待提交、已退回、或暂挂起状态不可提交", billCode);
            return new Tuple2<>(false, billCode + "非待提交、已退回、或暂挂起状态不可提交");
        }

        // The count uses the tenant id and code stored on the bill entity rather than the
        // arguments.
        int count = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        if(count > 0){
            return new Tuple2<>(false, billCode + "单证存在异常,不可提交");
        }

        return new Tuple2<>(true, "");
    }

    @Override
    public JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long imageId) {
        //查询原影像,如果为附件或销货清单,获取所有销货清单／附件
        JSONObject jsonObject = new JSONObject();
        // The single id is wrapped in a list to reuse the multi-image query.
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            // An unmatched image yields an empty object with neither the "attachmentList" nor the
            // "salesList" key.
            return new JSONObject();
        }
        List<Long> imageIds = imageEntityList.stream().map(BaseEntity::getId).collect(Collectors.toList());
        jsonObject.put("attachmentList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketAttachment"));
        jsonObject.put("salesList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketSalesList"));
        return jsonObject;
    }

    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        //下载该影像文件并保存到本地
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        // A failed download returns false before anything is uploaded or updated.
        if (is == null) {
            return false;
        }

        // The name is made unique by image id plus current millis. For id 42, millis 1700000000000
        // and file type "X", the name is "image_local_42_1700000000000X". The file type is
        // appended with no separator.
        String fileName = new StringBuilder("image_local_")
            .append(entity.getId())
            .append("_")
            .append(System.currentTimeMillis())
            .append(entity.getFileTypeHandle())
            .toString();

        Long fileId = fileService.uploadFile(entity.getTenantId(), entity.getCreateUserId(), fileName, is);

        String fileUrlLocal = fileService.getFileUrl(entity.getTenantId(), entity.getCreateUserId(), fileId);

        // The result reflects only the final URL update; the upload itself is not rolled back if
        // that update fails.
        return imageService.updateImageFileUrlLocal(entity.getId(), fileUrlLocal);
    }

    @Override
    public List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> imageIds) {
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        List<Long> tempList = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        // After a non-empty image list the id list cannot be empty; the check only guards it.
        if (ValidatorUtil.isEmpty(tempList)) {
            return new ArrayList<>();
        }
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
        if (ValidatorUtil.isEmpty(ticketList)) {
            return new ArrayList<>();
        }
        // Returns a new list rather than the service's own instance.
        return ticketList.stream().collect(Collectors.toList());
    }

    @Override
    public void cleanBillData(Long tenantId, List<String> billCodes) {
        //查询单号对应的imageIds
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);
        //删除影像相关信息
        this.deleteImageAndTicketByImageIds(tenantId, imageIds);
        //查询bill 的id
        List<Long> billDataIds = baseBillService.selectBillIdByBillCode(tenantId, billCodes);
        //把image_id 设置成0
        JSONObject update = new JSONObject();
        // Bills are kept but detached from their images by setting image_id to 0.
        update.put("image_id", 0L);
        billDataIds.forEach(billId -> baseBillService.updateByBillIdSelective(billId, update));
    }

}
