package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketDetailService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    @Autowired
    protected CompareBaseBillService baseBillService;

    @Autowired
    protected CompareImageService imageService;

    @Autowired
    protected CompareTicketService ticketService;

    @Autowired
    protected MQUtils rabbitmqUtils;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected CompareTicketDetailService ticketDetailService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected FileService fileService;

    @Autowired
    protected ImageFileService imageFileService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Clears the repeat and reuse flags and tags on tickets, then drops their bill-ticket relation
     * and reuse records, and finally sends one exception/warn message per item. Every item must
     * carry "is_repeat", "is_reuse", "id" and "ticket_code"; a missing flag throws a
     * NullPointerException at toString.
     */
    private void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode, String operateName, String billCode) {
        JSONObject update = new JSONObject();
        // collect the repeat and reuse tags of the flagged items
        List<String> tempList = Lists.newArrayList();
        // Repeat tags come first and reuse tags after them, so tempList.get(0) is a repeat tag
        // whenever any item is flagged as repeated. Duplicate tags are kept, so two items sharing
        // one tag still count twice.
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat")
                .toString()) && null != r.get("repeat_tag"))
                .map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList()));
        tempList.addAll(itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse")
                .toString()) && null != r.get("reuse_tag"))
                .map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList()));
        // more than two tags: only the given ticket is cleared, otherwise every item is cleared
        if (tempList.size() > 2) {
            // This value is read but never used below.
            String repeatTag = tempList.get(0);
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
            // Relation and reuse records are deleted only when the update touched at least one
            // row. An unknown ticket therefore keeps its records untouched.
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            if (updateCount > 0) {
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
            }
        } else {
            // One JSONObject is shared by every iteration; it holds the same four keys each time,
            // so reusing it sends identical updates.
            itemList.forEach(r -> {
                update.put("is_repeat", YesOrNoEnum.NO.getCode());
                update.put("repeat_tag", "");
                update.put("is_reuse", YesOrNoEnum.NO.getCode());
                update.put("reuse_tag", "");
                Long subId = Long.valueOf(r.get("id").toString());
                String subtTicketCode = r.get("ticket_code").toString();
                Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
                if (updateCount > 0) {
                    billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        // Runs on both branches and is passed the whole itemList, even when only the single given
        // ticket was cleared.
        sendTicketExceptionAndWarn(itemList, billCode);
    }

    /**
     * Sends to the direct exchange with routing key "checkTicketExceWarnQueueCompare". The tenant
     * travels as a message header, not in the body, so consumers must read it from the headers.
     */
    @Override
    public void sendTicketMq(String tenantCode, Long ticketId, String ticketCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", source);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
    }

    /**
     * Returns true only when nothing under the bill is still being recognized or calculated, the
     * bill itself has finished calculating, and it is to be submitted, returned or pending hang.
     * Checks run cheapest-first and stop at the first failure. A missing bill is not guarded here
     * and throws a NullPointerException at getCalculateStatus.
     */
    @Override
    public boolean checkCommitStatus(Long tenantId, String billCode) {
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5f71\u50cf\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return false;
        }
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5355\u8bc1\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return false;
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return false;
        }
        // This accepts fewer statuses than checkCommit: submitted and locked bills pass there but
        // fail here.
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}\u975e\u5f85\u63d0\u4ea4\u3001\u5df2\u9000\u56de\u3001\u6216\u6682\u6302\u8d77\u72b6\u6001\u4e0d\u53ef\u63d0\u4ea4", billCode);
            return false;
        }
        return true;
    }

    /**
     * Same gate as checkCommitStatus, plus an unfinished file-transform check first and a
     * null-bill guard. The reason comes back in the tuple; on success the message is an empty
     * string.
     */
    @Override
    public Tuple2<Boolean, String> checkCommit(Long tenantId, String billCode) {
        Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
        if (noFinishTransformCount > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5f71\u50cf\u6587\u4ef6\u672a\u5b8c\u6210\u8f6c\u6362", billCode);
            return new Tuple2<>(false, billCode + "\u4e0b\u7684\u5f71\u50cf\u6587\u4ef6\u672a\u5b8c\u6210\u8f6c\u6362");
        }
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5f71\u50cf\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return new Tuple2<>(false, billCode + "\u4e0b\u7684\u5f71\u50cf\u672a\u5b8c\u6210\u8ba1\u7b97");
        }
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}\u4e0b\u7684\u5355\u8bc1\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return new Tuple2<>(false, billCode + "\u4e0b\u7684\u5355\u8bc1\u672a\u5b8c\u6210\u8ba1\u7b97");
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return new Tuple2<>(false, "\u672a\u67e5\u8be2\u5230\u8be5\u5355\u636e\u53f7:" + billCode);
        }
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}\u672a\u5b8c\u6210\u8ba1\u7b97", billCode);
            return new Tuple2<>(false, billCode + "\u672a\u5b8c\u6210\u8ba1\u7b97");
        }
        // Allowed statuses are to be submitted, submitted, pending hang, locked and returned. Any
        // other status blocks the commit.
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BEEN_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}\u975e\u5f85\u63d0\u4ea4\u3001\u6682\u6302\u8d77\u3001\u5df2\u9000\u56de\u3001\u5df2\u9501\u5b9a\u6216\u5df2\u63d0\u4ea4\u72b6\u6001\u4e0d\u53ef\u63d0\u4ea4", billCode);
            return new Tuple2<>(false, billCode + "\u975e\u5f85\u63d0\u4ea4\u3001\u6682\u6302\u8d77\u3001\u5df2\u9000\u56de\u3001\u5df2\u9501\u5b9a\u6216\u5df2\u63d0\u4ea4\u72b6\u6001\u4e0d\u53ef\u63d0\u4ea4");
        }
        return new Tuple2<>(true, "");
    }

    /**
     * Returns an empty object when the image has no attachment or sales-list images. Otherwise the
     * object holds two lists, keyed "attachmentList" and "salesList", both filled from the same
     * image ids.
     */
    @Override
    public JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long imageId) {
        JSONObject jsonObject = new JSONObject();
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
        if(ValidatorUtil.isEmpty(imageEntityList)){
            return new JSONObject();
        }
        List<Long> imageIds = imageEntityList.stream().map(ImageEntity::getId).collect(Collectors.toList());
        jsonObject.put("attachmentList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, EntityMeta.CompareTicketAttachment.code()));
        jsonObject.put("salesList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, EntityMeta.CompareTicketSalesList.code()));
        return jsonObject;
    }

    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        // Returns false without uploading when the download yields no stream. The stream is not
        // closed in this method.
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        if (is == null) {
            return false;
        }
        // The file name is image_local_<id>_<millis><type>, for example
        // image_local_42_1700000000000.pdf when the type handle is ".pdf". The timestamp keeps
        // repeated saves of one image from colliding.
        String fileName = new StringBuilder("image_local_").append(entity.getId()).append("_").append(System.currentTimeMillis()).append(entity.getFileTypeHandle()).toString();
        Long fileId = fileService.uploadFile(entity.getTenantId(), entity.getCreateUserId(), fileName, is);
        String fileUrlLocal = fileService.getFileUrl(entity.getTenantId(), entity.getCreateUserId(), fileId);
        return imageService.updateImageFileUrlLocal(entity.getId(), fileUrlLocal);
    }

    @Override
    public List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> imageIds) {
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        // Only the ids of the returned attachment and sales-list images are kept, not the
        // requested ids.
        List<Long> tempList = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        if(ValidatorUtil.isEmpty(tempList)){
            return new ArrayList<>();
        }
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
        if (ValidatorUtil.isEmpty(ticketList))
            return new ArrayList<>();
        // Copies the list, so the caller gets its own list and not the service's.
        return ticketList.stream().collect(Collectors.toList());
    }

    /**
     * Images and tickets are deleted before the bills are detached. Bill ids are looked up by
     * code, so the lookup does not depend on the deleted images.
     */
    @Override
    public void cleanBillData(Long tenantId, List<String> billCodes) {
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, billCodes);
        deleteImageAndTicketByImageIds(tenantId, imageIds);
        // detach the bills from their images
        List<Long> billDataIds = baseBillService.selectBillIdByBillCode(tenantId, billCodes);
        JSONObject update = new JSONObject();
        // 0 stands for "no image" here, matching the `> 0` checks in getBillInfo and
        // setAnnexOrgId.
        update.put("image_id", 0l);
        billDataIds.forEach(billId -> baseBillService.updateByBillIdSelective(billId, update));
    }

    /**
     * Always returns an empty string.
     */
    public String checkConsecutiveNumber(Long tenantId, JSONObject ticketJson) {

        return "";
    }

    /**
     * Copies the org of the ticket on ticketImageId to the ticket and the image of updateImageId.
     *
     * @param tenantId
     * @param billCode
     * @param ticketImageId
     * @param updateImageId
     */
    @Override
    public void setAnnexOrgId(Long tenantId, String billCode, Long ticketImageId, Long updateImageId) {
        // A null or non-positive ticketImageId does nothing. Only the first ticket found on either
        // image is used.
        if (ValidatorUtil.isNotEmpty(ticketImageId) && ticketImageId > 0) {
            List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageID(ticketImageId);
            if (ValidatorUtil.isNotEmpty(ticketEntities)) {
                // A source ticket with no org, or org id 0, leaves the target untouched.
                if (ticketEntities.get(0) == null
                        || ticketEntities.get(0).getOrgId() == null
                        || ticketEntities.get(0).getOrgId() == 0l) {
                    return;
                }
                JSONObject orgUpdate = new JSONObject();
                orgUpdate.put("org_id", ticketEntities.get(0).getOrgId());
                orgUpdate.put("org_code", ticketEntities.get(0).getOrgCode());
                orgUpdate.put("org_name", ticketEntities.get(0).getOrgName());
                // Checked only after the source org is loaded; a null target image id also ends
                // without writing.
                if (ValidatorUtil.isEmpty(updateImageId)) {
                    return;
                }

                List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
                if (ValidatorUtil.isEmpty(updateList)) {
                    return;
                }

                // Updates the target ticket under the CompareTicket code, whatever code that
                // ticket really has.
                ticketService.updateTicketByParam(updateList.get(0).getId(),
                        EntityMeta.CompareTicket.code(), orgUpdate);
                imageService.updateByParam(updateImageId, orgUpdate);
            }
        }
    }

    @Override
    public void syncBillTicket(Long tenantId, String billCode, String billTypeCode) {
        throw new UnsupportedOperationException("\u4e0d\u652f\u6301\u7a3d\u6838\u6570\u636e\u4e0b\u53d1");
    }

    @Override
    public void syncTicket(Long tenantId, Long imageId) {
        throw new UnsupportedOperationException("\u4e0d\u652f\u6301\u7a3d\u6838\u6570\u636e\u4e0b\u53d1");
    }

    /**
     * Only the first row of billMap is used, so an empty list throws IndexOutOfBoundsException.
     * Without a dictionary, column names are turned into keys by NameUtils.firstLowerName.
     */
    @Override
    public JSONObject getBillInfo(List<Map<String,Object>> billMap, String billTypeCode, Map<String, ConfigDictionaryItem> dictionaryMap) {
        JSONObject billInfo;
        if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
            billInfo = configDictionaryService.getDictionaryJson(dictionaryMap, billTypeCode, billMap.get(0));
        } else {
            Map<String, Object> bill = billMap.get(0);
            JSONObject result = new JSONObject();
            bill.forEach((key, value) -> {
                result.put(NameUtils.firstLowerName(key), value);
            });
            billInfo = result;
        }
        Object billImageIdValue = billMap.get(0).get("image_id");
        // image_id may arrive as any numeric type or string, so it is parsed through toString.
        // Null and 0 mean no image, and then no imageUrl is added.
        Long billImageId = billImageIdValue == null ? null : Long.valueOf(billImageIdValue.toString());
        if (billImageId != null && billImageId > 0) {
            ImageEntity imageEntity = imageService.selectOne(billImageId);
            if (ValidatorUtil.isNotEmpty(imageEntity)) {
                billInfo.put("imageUrl", imageService.getImageUrl(imageEntity));
            }
        }
        return billInfo;
    }

    @Override
    public List<Map<String, Object>> getTicketInfo(Long tenantId, String billCode, Integer pageNo, Integer pageSize, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<Map<String, Object>> ticketInfo = Lists.newArrayList();
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        // Collectors.toMap throws IllegalStateException if two images share an id.
        Map<Long, ImageEntity> imageMap = imageEntityList.stream().collect(Collectors.toMap(ImageEntity::getId, Function.identity()));
        // Paging applies to the tickets; all of the bill's images are loaded at once to build the
        // lookup map.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode, pageNo, pageSize, EntityEnum.TICKET_MANY.getCode());
        ticketEntityList.stream().forEach(ticketEntity -> {
            Map<String, Object> map2 = new JSONObject();
            // A ticket with no parent row is skipped, so a page can hold fewer entries than
            // pageSize.
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), ticketEntity.getTicketCode(), ticketEntity.getId());
            if (ValidatorUtil.isEmpty(ticketMap))
                return;
            JSONObject invoiceMain = new JSONObject();
            if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, ticketEntity.getTicketCode(), ticketMap);
            } else {
                JSONObject result = new JSONObject();
                ticketMap.entrySet().forEach(entry -> result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue()));
                invoiceMain = result;
            }
            // Detail rows are read by the id of the parent row, not by the id of the base ticket.
            List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), ticketEntity.getTicketCode(), dictionaryMap);
            invoiceMain.put("invoiceType", ticketService.getInvoiceType(ticketEntity.getTicketCode(), StringHelp.safeToString(ticketMap.get("invoice_type"))));
            // A ticket whose image is not among the bill's images gets no imageUrl and no
            // parentImageId.
            if (null != imageMap && imageMap.get(ticketEntity.getImageId()) != null) {
                ImageEntity imageEntity = imageMap.get(ticketEntity.getImageId());
                invoiceMain.put("imageUrl", imageService.getImageUrl(imageEntity));
                invoiceMain.put("parentImageId", imageEntity.getTicketImageId());
            }
            invoiceMain.put("billEntityCode", ticketEntity.getBillEntityCode());
            map2.put("invoiceMain", invoiceMain);
            map2.put("invoiceDetail", detailList);
            ticketInfo.add(map2);
        });
        return ticketInfo;
    }

    /**
     * The detail entity code is ticketCode plus "Detail"; for example "invoice" becomes
     * "invoiceDetail". When that class is not found, the result is an empty list. Rows that map to
     * null or to an empty JSON object are dropped.
     */
    private List<JSONObject> getDetailList(Long ticketId, String ticketCode, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<JSONObject> detailList = Lists.newArrayList();
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null != entityClass) {
            List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, ticketId);
            detailEntityList.forEach(item -> {
                JSONObject detailJson = new JSONObject();
                if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                    detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, detailCode, item);
                } else {
                    JSONObject result = new JSONObject();
                    item.entrySet().forEach(entry -> result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue()));
                    detailJson = result;
                }
                if (null != detailJson && detailJson.size() > 0) {
                    detailList.add(detailJson);
                }
            });
        }
        return detailList;
    }
}
