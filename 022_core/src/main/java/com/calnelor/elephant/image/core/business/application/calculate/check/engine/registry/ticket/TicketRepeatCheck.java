/*
 * Flags a ticket as a repeat when another live ticket with the same repeat tag was scanned before
 * it. check reads the ticket JSON from the check parameters and loads every ticket in the tenant
 * that shares its repeat tag. It removes deleted tickets, and for non-compare tickets also those
 * whose audit-back status is AuditBackStatus._1. It then takes relations either from
 * BillTicketRelationService or built from those rows. Each relation earlier than the ticket's own
 * relation is rendered into one joined message, with its bill looked up from the base or compare
 * bill service. For invoices of tenants with multipurpose tickets enabled, a more specific text
 * may be put in front of that message.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.AuditBackStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 发票重复检测
 *
 */
@Component
public class TicketRepeatCheck extends TicketCheck {

    /**
     * Key used to pick this check's user and system config entries and passed to the check path
     * when resolving the result type.
     */
    public static final String CHECK_CODE = "repeat_check";

    private final BillTicketRelationService billTicketRelationService;
    private final BaseBillService baseBillService;
    private final TicketService ticketService;
    private final CompareBaseBillService compareBaseBillService;
    private final ConfigSettingsService configSettingsService;

    /**
     * When true, relations are built from the ticket rows found by repeat tag rather than read
     * from BillTicketRelationService; false when the property is absent.
     */
    @Value("${image.check.ticket.repeatCheck.withoutRelation:false}")
    private boolean checkWithoutRelation;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String group() {
        return TicketGroupEnum.REPEAT.getCode();
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // A missing entry falls back to an empty CheckConfigDTO, so getDisplayTexts() below is
        // never called on null config.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // type is handed to result(...) on every non-PASS return.
        String type =  checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject)checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // A ticket code prefixed "compare" switches the entity code used for the tag query and the
        // bill service used for bill lookup.
        boolean isCompare = StringUtils.startsWith(ticketCode, "compare");
        // 实体ID
        Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
        // 租户
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        // 是否可能重复标识
        String isRepeat = ticket.getString(EntityMeta.Ticket.IS_REPEAT.code());
        // 重复标识
        String repeatTag = ticket.getString(EntityMeta.Ticket.REPEAT_TAG.code());
        // 是否删除
        boolean isDelete = ticket.getBooleanValue(EntityMeta.Ticket.IS_DELETE.code());

        // Early exits: the ticket is explicitly marked not a possible repeat, it has no repeat tag
        // to group by, or it is itself deleted.
        if (YesOrNoEnum.NO.getCode().equals(isRepeat) || StringHelp.safeIsEmpty(repeatTag) || isDelete) {
            return PASS;
        }

        List<Long> auditBackTicketIds = new ArrayList<>();

        //查找当前发票对应标识的所有关联发票
        //去掉回退的发票
        String entityCode =isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
        // Rows are raw maps from the compare or normal ticket entity, scoped by tenant and repeat
        // tag.
        List<Map<String, Object>> repeatTicketList = ticketService.selectTicketByRepeatTag(tenantId, repeatTag,entityCode);
        if(ValidatorUtil.isNotEmpty(repeatTicketList) && !isCompare){
            //查出审核回退发票
            auditBackTicketIds = repeatTicketList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.get(EntityMeta.Ticket.AUDIT_BACK_STATUS.code())) && AuditBackStatus._1.getCode().equals(r.get(EntityMeta.Ticket.AUDIT_BACK_STATUS.code()).toString())).map(r -> Long.valueOf(r.get(EntityMeta.Ticket.ID.code()).toString())).collect(Collectors.toList());
        }
        // 删除发票ID
        List<Long> isDeleteTicketIds =
                repeatTicketList.stream().filter(repeatTicket -> MapUtils.getBooleanValue(repeatTicket, EntityMeta.Ticket.IS_DELETE.code()))
                        .map(repeatTicket -> MapUtils.getLong(repeatTicket, EntityMeta.Ticket.ID.code()))
                        .collect(Collectors.toList());
        // 发票关系记录
        List<BillTicketRelationEntity> relationEntityList = checkWithoutRelation
            ? relation(repeatTicketList)
            : billTicketRelationService.selectBillTicketRelation(repeatTag);
        // The relation service is queried by repeat tag alone; with checkWithoutRelation the list
        // mirrors the ticket rows, so an empty query also ends here.
        if (CollectionUtils.isEmpty(relationEntityList)) {
            return PASS;
        }
        // Effectively final copy needed by the lambda, because auditBackTicketIds is reassigned
        // above.
        List<Long> finalAuditBackTicketIds = auditBackTicketIds;
        // Excluded ids are matched by Long equality, so audit-backed and deleted tickets drop out
        // of both self lookup and comparison.
        relationEntityList = relationEntityList.stream().filter(r -> !finalAuditBackTicketIds.contains(r.getTicketId())).filter(r -> !isDeleteTicketIds.contains(r.getTicketId())).collect(Collectors.toList());
        // 发票关系记录-本身
        BillTicketRelationEntity self = relationEntityList.stream().filter(entity -> entity.getTicketId().equals(ticketId)).findFirst().orElse(null);
        // If the current ticket was filtered out or has no relation under this tag, it cannot
        // repeat anything.
        if (self == null) {
            return PASS;
        }

        // 重复发票：1、扫描时间在该发票(本身)扫描时间之前；2、扫描时间与该发票扫描时间相同时，TICKET_ID较小的那个
        List<BillTicketRelationEntity> noSelfRelationEntityList = relationEntityList.stream().filter(
                billTicketRelationEntity -> self.getScanCreateTime().after(billTicketRelationEntity.getScanCreateTime())
                        || (self.getScanCreateTime().equals(billTicketRelationEntity.getScanCreateTime()) && self.getTicketId().compareTo(billTicketRelationEntity.getTicketId()) > 0)
        ).collect(Collectors.toList());

        // With self scanned at 10:00 with id 50, a relation at 09:59 (any id) or at 10:00 with id
        // 40 is kept, while 10:00 with id 60 and self itself (same time, same id) are dropped;
        // empty means this ticket is the earliest copy and passes.
        if (CollectionUtils.isEmpty(noSelfRelationEntityList)) {
            return PASS;
        }

        // 是否多用票
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());

        List<String> billCodeList=null;
        // One bill code per earlier relation; codes may repeat or be null.
        billCodeList = noSelfRelationEntityList.stream().map(BillTicketRelationEntity::getBillCode).collect(Collectors.toList());

        Map<String, BaseBillEntity> billMap = new HashMap<>();
        // Bills for all earlier relations are fetched in one query per service.
        if (ValidatorUtil.isNotEmpty(billCodeList)) {
            if(isCompare){
                // Keys are lower-cased with null mapped to "", and duplicate keys keep the first
                // bill, so the lookup below must normalise codes the same way.
                billMap.putAll(compareBaseBillService.selectBillDataByBillCodes(tenantId, billCodeList).stream().collect(
                        Collectors.toMap(r -> Strings.nullToEmpty(r.getBillCode()).toLowerCase(), Function.identity(), (m1, m2) -> m1)));
            }else{
                billMap.putAll(baseBillService.selectBillDataByBillCodes(tenantId, billCodeList).stream().collect(
                        Collectors.toMap(r -> Strings.nullToEmpty(r.getBillCode()).toLowerCase(), Function.identity(), (m1, m2) -> m1)));
            }

        }

        //返回结果【非多用票：提示重复关联的单据；多用票：单据重复提醒；是否可用金额】
        String result = noSelfRelationEntityList.stream().map(relation -> {
            // The shared checkParams are overwritten each iteration so the template sees the
            // current relation; after the loop they still hold the last relation, which the
            // multipurpose texts below render with.
            checkParams.put( "relation", relation);
            // Puts null when no bill matched the relation's code.
            checkParams.put("relationBill", billMap.get(Strings.nullToEmpty(relation.getBillCode()).toLowerCase()));
            // One REPEAT text per earlier relation; texts are joined with no separator.
            return CheckDisplay.display(userConfig.getDisplayTexts(),
                    DisplayText.REPEAT.getCode(), checkParams, "发票同单据号：${(relationBill.billCode)!'-'}、扫描人：${(relation.repeatUserName)!} 重复");
        }).collect(Collectors.joining());

        // Multipurpose handling applies only when the tenant setting (default NO) is YES and the
        // current relation's ticket code is an invoice or compare invoice.
        if(YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.CompareTicketInvoice.code()).contains(self.getTicketCode())){
            // 当前发票实体
            TicketEntity selfTicketEntity = BeanUtils.convertObject(ticket,TicketEntity.class);
            // A failed conversion of the ticket JSON ends the check with PASS.
            if(selfTicketEntity == null){
                return PASS;
            }
            // The current ticket's own bill code appears among the earlier relations' bill codes,
            // i.e. an earlier copy sits on the same bill.
            if(billCodeList.contains(self.getBillCode())){
                // A ticket entity bill code of "-" selects the PERSON_REPEAT text, otherwise
                // SAME_BILL_CODE_REPEAT; either is prefixed to the per-relation list.
                if("-".equals(selfTicketEntity.getBillCode()) ){
                    return result(type , CheckDisplay.display(userConfig.getDisplayTexts(),
                            DisplayText.PERSON_REPEAT.getCode(), checkParams, "我的票夹已有相同发票，无法提交，请删除当前采集发票") + result);
                }else{
                    return result(type , CheckDisplay.display(userConfig.getDisplayTexts(),
                        DisplayText.SAME_BILL_CODE_REPEAT.getCode(), checkParams, "单据下已有相同发票,请删除当前采集发票") + result);
                }
            }else if(selfTicketEntity.getUsedAmount() != null && BigDecimal.ZERO.compareTo(selfTicketEntity.getUsedAmount()) != -1){
                return result(type, CheckDisplay.display(userConfig.getDisplayTexts(),
                        DisplayText.REPEAT_AMOUNT_EQ_ZERO.getCode(), checkParams, "发票重复,请删除当前采集发票") + result);
            }else{
                // A null or positive used amount returns only the per-relation list.
                return result(type, result);
            }
        }else{
            return result(type, result);
        }
    }

    /**
     * Builds one relation per ticket row; a missing SCAN_TIME becomes Date(0), so such a row
     * counts as scanned before any ticket with a real scan time.
     */
    private List<BillTicketRelationEntity> relation(List<Map<String, Object>> repeatTicketList) {
        return  repeatTicketList.stream().map(repeatTicket -> {
            BillTicketRelationEntity billTicketRelationEntity = new BillTicketRelationEntity();
            //单据代码
            billTicketRelationEntity.setBillCode(MapUtils.getString(repeatTicket, EntityMeta.Ticket.BILL_CODE.code()));
            //发票ID
            billTicketRelationEntity.setTicketId(MapUtils.getLong(repeatTicket, EntityMeta.Ticket.ID.code()));
            //发票票据代码
            billTicketRelationEntity.setTicketCode(MapUtils.getString(repeatTicket, EntityMeta.Ticket.TICKET_CODE.code()));
            //重复标识
            billTicketRelationEntity.setRepeatTag(MapUtils.getString(repeatTicket, EntityMeta.Ticket.REPEAT_TAG.code()));
            //扫描时间
            billTicketRelationEntity.setScanCreateTime(new Date(MapUtils.getLongValue(repeatTicket, EntityMeta.Ticket.SCAN_TIME.code())));
            //扫描人姓名
            billTicketRelationEntity.setRepeatUserName(MapUtils.getString(repeatTicket, EntityMeta.Ticket.SCAN_USER_NAME.code()));

            return billTicketRelationEntity;
        }).collect(Collectors.toList()
        );
    }

    /**
     * All collaborators are supplied by constructor injection.
     */
    public TicketRepeatCheck(BillTicketRelationService billTicketRelationService,
                             BaseBillService baseBillService,
                             TicketService ticketService,
                             CompareBaseBillService compareBaseBillService,
                             ConfigSettingsService configSettingsService) {
        this.billTicketRelationService = billTicketRelationService;
        this.baseBillService = baseBillService;
        this.ticketService = ticketService;
        this.compareBaseBillService = compareBaseBillService;
        this.configSettingsService = configSettingsService;
    }

    /**
     * Each code is passed with a default text to CheckDisplay.display to choose a configured
     * display text.
     */
    public enum DisplayText {
        REPEAT("重复"),
        SAME_BILL_CODE_REPEAT("同单重复"),
        PERSON_REPEAT("票夹重复"),
        REPEAT_AMOUNT_GT_ZERO("可用金额大于0"),
        REPEAT_AMOUNT_EQ_ZERO("可用金额等于0");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
