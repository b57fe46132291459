/*
 * Flags a ticket that repeats an earlier-scanned ticket, where both share a repeat tag. It loads
 * every ticket with that tag and drops audit-returned and deleted ones. It then keeps only the
 * relations scanned before the current ticket and reports one of three outcomes: a
 * no-manual-collect message, a message listing each earlier duplicate, or that list prefixed by a
 * multipurpose-ticket message. Relations come from the relation service, or, when
 * checkWithoutRelation is set, are built from the ticket rows by relation(). A ticket code
 * starting with "compare" switches entity and bill lookups to the compare variants.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.ticket;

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
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketCheck;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketGroupEnum;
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

@Component
public class CustomTicketNoManualCollectRepeatCheck extends TicketCheck {

    /**
     * Key into the user and system config maps and into the check path's type lookup.
     */
    public static final String CHECK_CODE = "custom_no_manual_collect_repeat_check";

    private final BillTicketRelationService billTicketRelationService;
    private final BaseBillService baseBillService;
    private final TicketService ticketService;
    private final CompareBaseBillService compareBaseBillService;
    private final ConfigSettingsService configSettingsService;

    //是否包含解除排重关系的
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
        // A missing config falls back to an empty CheckConfigDTO, so the display calls below use
        // their built-in default texts.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // The "compare" prefix picks the compare ticket entity and compare bill service, and also
        // skips the audit-back filtering below.
        boolean isCompare = StringUtils.startsWith(ticketCode, "compare");
        Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String isRepeat = ticket.getString(EntityMeta.Ticket.IS_REPEAT.code());
        String repeatTag = ticket.getString(EntityMeta.Ticket.REPEAT_TAG.code());
        boolean isDelete = ticket.getBooleanValue(EntityMeta.Ticket.IS_DELETE.code());

        /**
         * 未重复
         */
        if (YesOrNoEnum.NO.getCode().toString().equals(isRepeat) || StringHelp.safeIsEmpty(repeatTag) || isDelete) {
            // Passes when the repeat flag equals the NO code as a string, when there is no repeat
            // tag, or when the current ticket is itself deleted.
            return PASS;
        }

        List<Long> auditBackTicketIds = new ArrayList<>();
        String entityCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
        // All tickets in the tenant sharing this repeat tag, read from the ticket or
        // compare-ticket entity.
        List<Map<String, Object>> repeatTicketList = ticketService.selectTicketByRepeatTag(tenantId, repeatTag, entityCode);
        // Audit-back IDs are gathered only for non-compare tickets; for compare tickets the list
        // stays empty and nothing is filtered out on that ground.
        if (ValidatorUtil.isNotEmpty(repeatTicketList) && !isCompare){
            auditBackTicketIds = repeatTicketList.stream()
                    .filter(r-> ValidatorUtil.isNotEmpty(r.get(EntityMeta.Ticket.AUDIT_BACK_STATUS.code())) && AuditBackStatus._1.getCode()
                            .equals(r.get(EntityMeta.Ticket.AUDIT_BACK_STATUS.code()).toString()))
                    .map(r-> Long.valueOf(r.get(EntityMeta.Ticket.ID.code()).toString()))
                    .collect(Collectors.toList());
        }

        // MapUtils.getBooleanValue yields false for a missing delete flag, so only rows explicitly
        // marked deleted are excluded.
        List<Long> isDeleteTicketIds = repeatTicketList.stream()
            .filter(repeatTicket -> MapUtils.getBooleanValue(repeatTicket, EntityMeta.Ticket.IS_DELETE.code()))
            .map(repeatTicket -> MapUtils.getLong(repeatTicket, EntityMeta.Ticket.ID.code()))
            .collect(Collectors.toList());

        // Either synthesize relations from the repeat rows themselves or read the stored
        // bill-ticket relations for the tag.
        List<BillTicketRelationEntity> relationEntityList = checkWithoutRelation ?
                relation(repeatTicketList) :
                billTicketRelationService.selectBillTicketRelation(repeatTag);
        if (CollectionUtils.isEmpty(relationEntityList)) {
            return PASS;
        }
        //过滤掉审核退回的发票、已删除发票
        List<Long> finalAuditBackTicketIds = auditBackTicketIds;
        // The list is copied to a final local because auditBackTicketIds is reassigned above, and
        // lambdas need an effectively final variable.
        relationEntityList = relationEntityList.stream().filter(r-> !finalAuditBackTicketIds.contains(r.getTicketId()))
            .filter(r-> !isDeleteTicketIds.contains(r.getTicketId())).collect(Collectors.toList());
        // If the current ticket was filtered out or has no relation row, it has nothing to be
        // compared against.
        BillTicketRelationEntity self = relationEntityList.stream().filter(entity -> entity.getTicketId().equals(ticketId)).findFirst().orElse(null);

        if (self == null) {
            return PASS;
        }
        /**
         * 比自己扫描早的（扫描时间相同则ticketId更小的）重复发票
         */
        List<BillTicketRelationEntity> noSelfRelationEntityList = relationEntityList.stream().filter(
                billTicketRelationEntity -> self.getScanCreateTime().after(billTicketRelationEntity.getScanCreateTime())
                        || (self.getScanCreateTime().equals(billTicketRelationEntity.getScanCreateTime()) && self.getTicketId().compareTo(billTicketRelationEntity.getTicketId()) > 0)
        ).collect(Collectors.toList());
        // Empty means no duplicate was scanned earlier, so this ticket is the first and passes.
        // Example: self scanned 10:00 with id 5; another at 10:00 with id 3 is kept (5 > 3), one
        // with id 7 is dropped, and one scanned at 09:00 is kept.
        if (CollectionUtils.isEmpty(noSelfRelationEntityList)) {
            return PASS;
        }
        // Tenant setting read as an Integer, defaulting to the NO code when unset; it gates the
        // multipurpose branch below.
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());

        List<String> billCodeList = null;
        //获取单据
        billCodeList = noSelfRelationEntityList.stream().map(BillTicketRelationEntity::getBillCode).collect(Collectors.toList());

        // Keyed by lower-cased bill code with null turned into "", keeping the first entry on
        // duplicates; the lookup inside the message loop normalizes the same way.
        Map<String, BaseBillEntity> billMap = new HashMap<>();
        if (ValidatorUtil.isNotEmpty(billCodeList)) {
            // 查询单据数据
            if (isCompare) {
                billMap.putAll(compareBaseBillService.selectBillDataByBillCodes(tenantId, billCodeList).stream().collect(Collectors.toMap(r -> Strings.nullToEmpty(r.getBillCode()).toLowerCase(), Function.identity(), (m1, m2) -> m1)));
            } else {
                billMap.putAll(baseBillService.selectBillDataByBillCodes(tenantId, billCodeList).stream().collect(Collectors.toMap(r -> Strings.nullToEmpty(r.getBillCode()).toLowerCase(), Function.identity(), (m1, m2) -> m1)));
            }
        }
        List<Long> noSelfTicketIds = noSelfRelationEntityList.stream()
            .map(BillTicketRelationEntity::getTicketId)
            .collect(Collectors.toList());

        // Full rows of the earlier duplicates, needed for the EXT6 and SYSTEM_ORIG fields that
        // relation entities do not carry.
        List<Map<String, Object>> noSelfTickets = ticketService.selectBaseTicketMapByIds(noSelfTicketIds);
        if (!CollectionUtils.isEmpty(noSelfTickets)) {
            // 查询重复发票中是否存在无需人工采集的
            boolean noManualCollect = noSelfTickets.stream()
                    .anyMatch(p -> "1".equals(MapUtils.getString(p, EntityMeta.Ticket.EXT6.code()))
                            && "3".equals(MapUtils.getString(p, EntityMeta.Ticket.SYSTEM_ORIG.code())));

            // Any earlier duplicate with EXT6 "1" and SYSTEM_ORIG "3" returns this message at
            // once, skipping the repeat list and the multipurpose branch.
            if (noManualCollect) {
                return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NO_MANUAL_COLLECT.getCode(), checkParams, "此发票为E发票线上开具，系统已自动采集并挂接单据，无需人工采集影像"));
            }
        }

//        只要发票重复了，告警到其对应的所有重复的扫描发票
        String result = noSelfRelationEntityList.stream().map(relation -> {
            // checkParams is mutated for each relation so the template can read relation and
            // relationBill; after the loop it still holds the last one. The messages are joined
            // with no separator.
            checkParams.put("relation", relation);
            checkParams.put("relationBill", billMap.get(Strings.nullToEmpty(relation.getBillCode()).toLowerCase()));
            return CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.REPEAT.getCode(), checkParams, "发票同单据号：${(relationBill.billCode)!'-'}、扫描人：${(relation.repeatUserName)!} 重复");
        }).collect(Collectors.joining());


        // Applies only when the multipurpose setting is YES and the self relation's ticket code is
        // TicketInvoice or CompareTicketInvoice.
        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.CompareTicketInvoice.code()).contains(self.getTicketCode())) {
            //只计算本身存在于多用途采集的发票
            TicketEntity selfTicketEntity = BeanUtils.convertObject(ticket, TicketEntity.class);
            // If the JSON cannot be converted, the check passes even though earlier duplicates
            // were found.
            if (selfTicketEntity == null) {
                return PASS;
            }

            // An earlier duplicate sits on the same bill. A bill code of "-" on the current ticket
            // selects the PERSON_REPEAT text; otherwise the SAME_BILL_CODE_REPEAT text is used.
            if (billCodeList.contains(self.getBillCode())) {
                //同一单据下已有相同发票
                if ("-".equals(selfTicketEntity.getBillCode())) {
                    return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PERSON_REPEAT.getCode(), checkParams, "我的票夹已有相同发票，无法提交，请删除当前采集发票") + result);
                } else {
                    return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SAME_BILL_CODE_REPEAT.getCode(), checkParams, "单据下已有相同发票,请删除当前采集发票") + result);
                }
            } else {
                // compareTo != -1 means usedAmount <= 0. For 0, ZERO.compareTo gives 0, so the
                // zero-amount text is prefixed. For 5.00 it gives -1, and a null amount also falls
                // through to the plain repeat list.
                if (selfTicketEntity.getUsedAmount() != null && BigDecimal.ZERO.compareTo(selfTicketEntity.getUsedAmount()) != -1) {
                    return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.REPEAT_AMOUNT_EQ_ZERO.getCode(), checkParams, "发票重复,请删除当前采集发票") + result);
                }
            }
        }

        return result(type, result);
    }

    /**
     * Builds relation entities from ticket rows when stored relations are bypassed. A missing scan
     * time becomes new Date(0), so such tickets count as scanned earliest in the ordering filter.
     */
    private List<BillTicketRelationEntity> relation(List<Map<String, Object>> repeatTicketList) {
        return repeatTicketList.stream().map(repeatTicket -> {
            BillTicketRelationEntity billTicketRelationEntity = new BillTicketRelationEntity();
            billTicketRelationEntity.setBillCode(MapUtils.getString(repeatTicket, EntityMeta.Ticket.BILL_CODE.code()));
            billTicketRelationEntity.setTicketId(MapUtils.getLong(repeatTicket, EntityMeta.Ticket.ID.code()));
            billTicketRelationEntity.setTicketCode(MapUtils.getString(repeatTicket, EntityMeta.Ticket.TICKET_CODE.code()));
            billTicketRelationEntity.setRepeatTag(MapUtils.getString(repeatTicket, EntityMeta.Ticket.REPEAT_TAG.code()));
            billTicketRelationEntity.setScanCreateTime(new Date(MapUtils.getLongValue(repeatTicket, EntityMeta.Ticket.SCAN_TIME.code())));
            billTicketRelationEntity.setRepeatUserName(MapUtils.getString(repeatTicket, EntityMeta.Ticket.SCAN_USER_NAME.code()));
            return billTicketRelationEntity;
        }).collect(Collectors.toList());
    }

    public CustomTicketNoManualCollectRepeatCheck(BillTicketRelationService billTicketRelationService,
                                                  BaseBillService baseBillService, TicketService ticketService,
                                                  CompareBaseBillService compareBaseBillService,
                                                  ConfigSettingsService configSettingsService) {
        this.billTicketRelationService = billTicketRelationService;
        this.baseBillService = baseBillService;
        this.ticketService = ticketService;
        this.compareBaseBillService = compareBaseBillService;
        this.configSettingsService = configSettingsService;
    }

    /**
     * Each code is the key CheckDisplay.display uses to pick a user-configured text, with the
     * literal passed alongside as the default.
     */
    public enum DisplayText {
        /**
         * 重复
         */
        REPEAT("重复"),
        /**
         * 同单重复
         */
        SAME_BILL_CODE_REPEAT("同单重复"),
        /**
         * 票夹重复
         */
        PERSON_REPEAT("票夹重复"),
        /**
         * 可用金额大于0
         */
        REPEAT_AMOUNT_GT_ZERO("可用金额大于0"),
        /**
         * 可用金额等于0
         */
        REPEAT_AMOUNT_EQ_ZERO("可用金额等于0"),
        /**
         * 无需人工采集
         */
        NO_MANUAL_COLLECT("无需人工采集");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
