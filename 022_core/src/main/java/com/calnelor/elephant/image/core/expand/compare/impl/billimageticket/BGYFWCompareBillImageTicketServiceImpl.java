/*
 * Saves OCR recognition results for the BGYFW tenant and builds its repeat-ticket message. When
 * the bean is flagged as more-than-one, a parent multi-ticket record for the image is written
 * first. Each recognized item is then saved, either by updating a ticket matched through
 * configured repeat fields or by inserting a new one. After each save the code re-reads the
 * ticket, stores its detail, runs PDF verification, optionally queues a verification task and
 * sends an exception/warning check message through RabbitMQ. Collaborators not declared here, such
 * as configSettingsService, rabbitmqUtils and baseBillService, are inherited from the default
 * implementation.
 */
package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean that inherits every other operation from the default implementation and replaces
 * only the two methods below.
 */
@Service
@Dispatch(tenantCode = "BGYFW")
public class BGYFWCompareBillImageTicketServiceImpl extends DefaultCompareBillImageTicketServiceImpl {

    /**
     * Used for ticket lookups and for persisting tickets by entity code; assigned once in the
     * constructor.
     */
    private final CompareTicketService ticketService;
    private final TaskQueueService taskQueueService;
    private final TicketFacade ticketFacade;
    private final MultiOQSUtil multiOQSUtil;

    /**
     * The multi-ticket record is written before an empty recognition list is replaced, so its
     * image_num reflects the original list and is 0 when that list is null or empty.
     */
    @Override
    public void insertOrUpdateRecogInfo(TicketRecogBean recogBean) {
        if (YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore())) {   //发票多张
            insertTicketManyData(recogBean);//插入或者更新 TicketMany
        }
        // With nothing recognized, a single placeholder item carrying only the attachment entity
        // code is used, so the image still gets one attachment ticket.
        if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("entityCode", EntityMeta.CompareTicketAttachment.code());
            recogBean.setRecogList(Arrays.asList(map));
        }
        recogBean.getRecogList().stream().forEach(r -> {
            //插入或者更新ticket
            String entityCode = EntityMeta.CompareTicketAttachment.code();
            // Items without an entityCode fall back to the attachment code.
            if (r.get("entityCode") != null) {
                entityCode = r.get("entityCode").toString();
            }
            Long id = saveTicketData(r, entityCode, recogBean);
            // This return leaves only the current lambda call, so the remaining items are still
            // processed.
            if (null == id) {
                return;
            }
            // The saved ticket is re-read so that detail saving, verification and the task all see
            // the stored record, including fields that recognition did not supply.
            Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, id);
            //插入或者更新ticketDetail
            saveTicketDetail(r, entityMap, recogBean);
            //验真
            ticketFacade.pdfVerify(entityMap);

            //是否自动发起验真
            boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, false);
            // The ticket_auto_send_verify setting defaults to false when unset.
            if (isSupport) {
                ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder()
                        .tenantId(recogBean.getTenantId())
                        .ticketMap(entityMap)
                        .userId(recogBean.getScanUserId())
                        .userName(recogBean.getScanUserName()).build());
                // A failed initiation is logged and not rethrown, so the warning check below and
                // the following items still run.
                try {
                    taskQueueService.initiate(TaskTypeEnum.COMPARE_VERIFY, context);
                } catch (Exception e) {
                    logger.error("发起验真失败", e);
                }
            }

            //发票预警异常校验
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("ticketId", id);
            paramMap.put("ticketCode", entityCode);
            paramMap.put("source", "识别结果保存计算单证");
            paramMap.put("sourceType", "1");//1-识别
            Map<String, Object> headers = new HashMap<>();
            // The tenant code travels in the message headers, resolved from the bean's tenant id.
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(recogBean.getTenantId()));
            //异常校验
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);

        });
    }
    //保存发票数据，返回发票ID
    private Long saveTicketData(Map<String, Object> ticketInfo, String ticketCode, TicketRecogBean recogBean) {
        // When the item has no recogJson, an empty one is created so that scan_time and the
        // defaults below can still be applied.
        JSONObject recogJson = (ticketInfo.get("recogJson") != null) ? (JSONObject) ticketInfo.get("recogJson") : new JSONObject();

        //需要额外传入发票扫描时间字段
        recogJson.put("scan_time", System.currentTimeMillis());
        // Invoice type is derived from the ticket code only when recognition left it empty; if
        // fromTicketCode finds nothing, the field stays empty.
        if (ValidatorUtil.isEmpty(recogJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            //发票类型
            InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
            if (null != invoiceTypeEnum) {
                recogJson.put(EntityMeta.Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
            }
        }

        //如果是公开地址扫描的，则自动提交出单
        if (ValidatorUtil.isNotEmpty(recogBean.getIsPublic()) && recogBean.getIsPublic().equals(2)) {
            // An isPublic value of 2 marks the ticket as committed at save time.
            recogJson.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
        }

        //根据code校验发票是否存在
        Long ticketId = null;
        boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());

        // Repeat-detection fields are configured per ticket code, and the isMore flag is passed on
        // to the duplicate query.
        String configField = configDictionaryService.selectItem(recogBean.getTenantId(), "ticket_repeat_field", ticketCode);
        List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode, recogBean.getImageId(), recogBean.getTenantId(), recogJson, configField, isMore);
        if (!CollectionUtils.isEmpty(itemList)) {
            // When several stored tickets match, only the first one's id is reused, so this save
            // becomes an update of that ticket.
            ticketId = Long.valueOf(itemList.get(0).get("id").toString());
        }

        //ticketId==null则主动新增
        Map<String, Object> entityMap = Maps.newHashMap();
        // Loading the stored record first keeps its existing fields; recognized values, which
        // always include scan_time, then overwrite keys of the same name.
        if (null != ticketId && ticketId > 0) {
            //查询ticket索引详情数据
            entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
        }
        if (null != recogJson && recogJson.size() > 0) {
            //重新赋值
            entityMap.putAll(recogJson);
        }
        //是否已加过
        super.handleTicketAddFlag(entityMap, ticketCode, ticketId, recogBean);

        // A null ticketId makes this an insert; the returned id, which the caller checks for null,
        // replaces the looked-up one.
        ticketId = ticketService.addTicketByCode(entityMap, ticketCode, ticketId, recogBean);
        return ticketId;
    }

    //一张影像多张发票的情况：没有则插入，有则更新 TicketMany 数据
    private void insertTicketManyData(TicketRecogBean recogBean) {
        // At most one multi-ticket record per image is kept: the first existing one found by image
        // id is updated, otherwise a new one is inserted.
        String ticketCode = EntityMeta.CompareTicketMany.code();
        //通过影像ID查询对应的多票数据
        List<Map<String, Object>> mapList = ticketService.selectTicketByImageID(recogBean.getImageId(), ticketCode);

        Map<String, Object> entityMap = Maps.newHashMap();
        Long ticketID = null;

        if (!CollectionUtils.isEmpty(mapList)) {
            entityMap = mapList.get(0);//取第一个
            ticketID = Long.valueOf(mapList.get(0).get("id").toString());
        }

        // Counts recognition items, so three recognized invoices give image_num 3.
        entityMap.put("image_num", null == recogBean.getRecogList() ? 0 : recogBean.getRecogList().size());
        // Each save resets the check status to not-checked.
        entityMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode()); //状态

        if (ValidatorUtil.isNotEmpty(recogBean.getRecogList())) {
            // Header fields come from the first recognition item only; bill_type_code is filled
            // from bill_entity_code, both system fields from image_source, and the bill link from
            // billOTMImage.id.
            Map<String, Object> recogJson = recogBean.getRecogList().get(0);
            entityMap.put("bill_entity_code", recogJson.get("bill_entity_code"));
            entityMap.put("bill_type_code", recogJson.get("bill_entity_code"));
            entityMap.put("serial_number", recogJson.get("serial_number"));
            entityMap.put("system_orig", recogJson.get("image_source"));
            entityMap.put("system_source", recogJson.get("image_source"));
            entityMap.put("bill_code", recogJson.get("bill_code"));
            entityMap.put("billOTMTicket.id", recogJson.get("billOTMImage.id"));
            entityMap.put("create_user_code", recogJson.get("create_user_code"));
            entityMap.put("imageOTMTicket.id", recogBean.getImageId());
            //此处需要额外传组织信息
            entityMap.put("org_id", recogJson.get("org_id"));
            entityMap.put("org_code", recogJson.get("org_code"));
            entityMap.put("org_name", recogJson.get("org_name"));
        }

        //如果是公开地址扫描的，则自动提交出单
        if (ValidatorUtil.isNotEmpty(recogBean.getIsPublic()) && recogBean.getIsPublic().equals(2)) {
            // Same public-scan rule as in saveTicketData.
            entityMap.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
        }

        // ticketID is null when no record existed, which inserts a new one.
        ticketService.addTicketByCode(entityMap, ticketCode, ticketID, recogBean);
    }

    @Override
    public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId, JSONObject entityJson) {
        // Null is returned unless isRepeat is set to something other than the NO code and
        // repeatTag is non-empty; entityJson is not read.
        if (null != isRepeat && !(YesOrNoEnum.NO.getCode().equals(isRepeat)) &&
                !StringHelp.safeIsEmpty(repeatTag)) {
            //查询重复发票的单据关联关系
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag, ticketId);
            if (CollectionUtils.isEmpty(relationEntityList)) {
                return null;
            } else {
                List<String> billCodeList = relationEntityList.stream().map(BillTicketRelationEntity::getBillCode).collect(Collectors.toList());
                Map<String, String> billMap = new HashMap<String, String>();
                if (ValidatorUtil.isNotEmpty(billCodeList)) {
                    // Builds a map from bill code to settlement number; if two bills share a code,
                    // the later entry wins.
                    billMap = baseBillService.selectBillDataByBillCodes(tenantId, billCodeList).stream().collect(HashMap::new, (m, v) -> m.put(v.getBillCode(), v.getSettlementNo()), HashMap::putAll);
                }

                Map<String, String> finalBillMap = billMap;
                StringBuffer buffer = new StringBuffer();
                relationEntityList.forEach(r -> {

                    String settlementNo = finalBillMap.get(r.getBillCode());
                    // A missing settlement number is shown as "-", so two relations yield two
                    // segments, each ending in ";".
                    if (ValidatorUtil.isEmpty(settlementNo)) {
                        settlementNo = "-";
                    }
                    buffer.append("发票同单据号：").append(settlementNo).append("、扫描人：").append(r.getRepeatUserName()).append(" 重复;");
                });
                return buffer.toString();
            }
        }
        return null;
    }

    /**
     * Constructor injection of the four collaborators declared in this class.
     */
    public BGYFWCompareBillImageTicketServiceImpl(CompareTicketService ticketService, TaskQueueService taskQueueService, TicketFacade ticketFacade, MultiOQSUtil multiOQSUtil) {
        this.ticketService = ticketService;
        this.taskQueueService = taskQueueService;
        this.ticketFacade = ticketFacade;
        this.multiOQSUtil = multiOQSUtil;
    }
}
