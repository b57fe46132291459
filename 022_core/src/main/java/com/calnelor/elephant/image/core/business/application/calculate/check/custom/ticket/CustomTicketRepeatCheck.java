/*
 * Submit-time duplicate check for a ticket that has already been deduplicated: it finds other
 * tickets sharing the ticket's repeat marker, narrows them by the bills they belong to, and
 * renders one message per remaining duplicate. check reads the ticket entity from the context's
 * CheckParams. Per tenant, it either runs its own path over bill-ticket relation rows keyed by
 * repeat tag, or hands off to newCheck, which gathers duplicates from the ticket service or from
 * REPEAT-type ticket relations. Both paths load the involved bills in one query, find the current
 * ticket's bill, and filter candidates by that bill's data status and bill type. Messages are
 * built through CheckDisplay, with the shared CheckParams as the template model, and passed with
 * the configured type to the inherited result method.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketCheck;
import com.calnelor.elephant.image.core.business.application.calculate.relation.ticket.TicketRelationService;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BillDataStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionQueryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

/*
        发票已经查重后，提交前校验是否有重复
        */
@Component
public class CustomTicketRepeatCheck extends TicketCheck {

    /**
     * Key for looking up this check's user and system configs, and the code passed to the check
     * path to resolve the result type; checkCode also returns it.
     */
    public final static String CHECK_CODE = "custom_repeat_check";

    private final BillTicketRelationService billTicketRelationService;
    private final BaseBillService baseBillService;

    private final TicketRelationService ticketRelationService;
    private final TicketService ticketService;

    public CustomTicketRepeatCheck(BillTicketRelationService billTicketRelationService, BaseBillService baseBillService, TicketRelationService ticketRelationService, TicketService ticketService) {
        this.billTicketRelationService = billTicketRelationService;
        this.baseBillService = baseBillService;
        this.ticketRelationService = ticketRelationService;
        this.ticketService = ticketService;
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    /**
     * Returns PASS wherever there is nothing to compare: no entity, ticket marked not repeated, no
     * repeat tag, no rows with a bill code, the own row or bill missing, or no candidates left.
     * Tenants flagged by newRelationHandle go to newCheck before any repeat field is read.
     */
    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // The type is resolved before any early return, but only the final result call uses it.
        String type = checkContext.getCheckPath().type(CHECK_CODE,checkContext.getCheckParams());

        JSONObject ticket = (JSONObject)checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        if (ticketRelationService.newRelationHandle(tenantId)) {
            return newCheck(checkContext);
        }
        Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
        String isRepeat = ticket.getString(EntityMeta.Ticket.IS_REPEAT.code());
        String repeatTag = ticket.getString(EntityMeta.Ticket.REPEAT_TAG.code());

        // An isRepeat equal to the No code means the ticket is not a duplicate; any other value,
        // including null, continues as long as a repeat tag exists.
        if (YesNo._0.getCode().equals(isRepeat) || StringHelp.safeIsEmpty(repeatTag)) {
            return PASS;
        }

        List<BillTicketRelation> relations = billTicketRelationService.selectBillTicketRelation(repeatTag);

        // Rows without a bill code are dropped, because candidates are matched through their bill.
        relations = relations.stream().filter(rel -> ValidatorUtil.isNotEmpty(rel.getBillCode())).collect(Collectors.toList());

        if (ValidatorUtil.isEmpty(relations)){
            return PASS;
        }
        //单据号
        List<String> billCodes = relations.stream().map(BillTicketRelation::getBillCode).filter(ValidatorUtil::isNotEmpty).distinct().collect(Collectors.toList());

        // Bill codes were collected before the own row is removed, so the current ticket's bill is
        // part of the bill query and selfBill can be found later. The own row is the first whose
        // ticket id equals this ticket's id; a ticket with no row under its own repeat tag passes.
        BillTicketRelation self = relations.stream().filter(rel -> rel.getTicketId().equals(ticketId)).findFirst().orElse(null);
        if (self == null){
            return PASS;
        }
        // After removal only other tickets remain; for example, if tickets 1 and 2 share a tag,
        // checking 1 leaves only 2's row.
        relations.remove(self);

        if (ValidatorUtil.isEmpty(relations)){
            return PASS;
        }

        //单据号
        Map<String,BaseBill> billMap = baseBillService.selectBillDataByBillCodes(tenantId, billCodes).stream().collect(Collectors.toMap(BaseBill::getBillCode, Function.identity()));
        // billMap is keyed by bill code; an empty map means none of the bills were found for the
        // tenant.
        if (ValidatorUtil.isEmpty(billMap)) {
            return PASS;
        }

        // Bill data statuses fall into two groups; if the own bill is in neither group, the
        // candidates stay unfiltered.
        List<String> scanBillDataStatus = Arrays.asList(BillDataStatus._0.getCode(), BillDataStatus._4.getCode());
        List<String> auditBillDataStatus = Arrays.asList(BillDataStatus._3.getCode(), BillDataStatus._1.getCode());
        BaseBill selfBill = billMap.get(self.getBillCode());
        if (selfBill == null) {
            return PASS;
        }
        // When the own bill is in the scan group, a candidate counts if its bill has the same
        // type, whatever that bill's status.
        if (scanBillDataStatus.contains(selfBill.getBillDataStatus())){
            relations = relations.stream()
                    .filter(relationEntity -> selfBill.getBillTypeCode().equals(billMap.get(relationEntity.getBillCode()).getBillTypeCode()))
                    .collect(Collectors.toList());
        }
        // When the own bill is in the audit group, a candidate counts only if its bill is also in
        // the audit group and has the same type. For example, an own bill with status _3 and type
        // X keeps a candidate with status _1 and type X, but drops one with status _0 and type X.
        if (auditBillDataStatus.contains(selfBill.getBillDataStatus())){
            relations = relations.stream()
                    .filter(relationEntity -> auditBillDataStatus.contains(billMap.get(relationEntity.getBillCode()).getBillDataStatus()))
                    .filter(relationEntity -> selfBill.getBillTypeCode().equals(billMap.get(relationEntity.getBillCode()).getBillTypeCode()))
                    .collect(Collectors.toList());
        }

        // Each candidate is written into the shared checkParams as relation and relationBill
        // before rendering, so the template sees the current candidate. The stream must stay
        // sequential, and the last candidate stays in checkParams afterwards. The default template
        // reads relationBill's billCode and billCreateUser; messages are joined with no separator,
        // so no candidates gives an empty string.
        String result = relations.stream().map(relation -> {
            checkParams.put("relation",relation);
            checkParams.put("relationBill",billMap.get(relation.getBillCode()));
            return CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.REPEAT.getCode(), checkParams, "发票同单据号：${(relationBill.billCode)!'-'}、扫描人：${(relationBill.billCreateUser)!} 重复");
        }).collect(Collectors.joining());

        // result is inherited from TicketCheck and receives the resolved type and the joined text.
        return result(type, result);
    }

    /**
     * Gives the same outcome as check, but candidates arrive as ticket maps rather than
     * bill-ticket rows, and the own ticket is excluded by id instead of being required to appear.
     */
    private List<CheckResult> newCheck(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE,checkContext.getCheckParams());

        JSONObject ticket = (JSONObject)checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String isRepeat = ticket.getString(EntityMeta.Ticket.IS_REPEAT.code());
        String repeatTag = ticket.getString(EntityMeta.Ticket.REPEAT_TAG.code());
        // ticketRelations is read from the params under this key and defaults to an empty list
        // when absent.
        List<TicketRelation> ticketRelations = checkParams.getOrDefault("ticketRelations",new ArrayList<>());

        // Passes only when the ticket is neither flagged repeated with the Yes code nor carries a
        // REPEAT relation; either one is enough to go on.
        if (ticketRelations.stream()
                .noneMatch(ticketRelation -> TicketRelType.REPEAT.getCode().equals(ticketRelation.getRelType()))
                && !YesNo._1.getCode().equals(isRepeat)) {
            return PASS;
        }

        List<Map<String,Object>> repeatTicketList = new ArrayList<>();
        // A ticket flagged repeated finds its group through its repeat tag. Otherwise the tag of
        // its first REPEAT relation is used, and one exists because the guard above required it.
        if (YesNo._1.getCode().equals(isRepeat)) {
            repeatTicketList.addAll(ticketService.selectTicketByRepeatTag(tenantId,repeatTag,ticketCode));
        } else {
            String repeatRelTag = ticketRelations.stream()
                    .filter(ticketRelation -> TicketRelType.REPEAT.getCode().equals(ticketRelation.getRelType()))
                    .findFirst().map(TicketRelation::getRelTag).orElse("");
            List<TicketRelation> repeatTicketRelations = ticketRelationService.selectRelations(tenantId,TicketRelType.REPEAT, repeatRelTag);
            if (CollectionUtils.isEmpty(repeatTicketRelations)) {
                return PASS;
            }
            // The relation ids of the REPEAT group become an id-in query, so the full ticket rows,
            // including bill codes, are loaded.
            List<Long> relationIds = repeatTicketRelations.stream().map(TicketRelation::getRelationId).collect(Collectors.toList());
            ConditionQueryRequest relationRequest = new RequestBuilder().field(EntityMeta.Ticket.ID.code(), ConditionOp.in, relationIds).build();
            repeatTicketList.addAll(ticketService.selectByCondition(ticketCode,relationRequest));
        }
        //单据号
        List<String> billCodes = repeatTicketList.stream()
                .map(rel -> MapUtils.getString(rel,EntityMeta.Ticket.BILL_CODE.code())).filter(ValidatorUtil::isNotEmpty).distinct().collect(Collectors.toList());
        // Objects.equals keeps the exclusion working when ids are null. The own ticket is dropped
        // here, but its bill code was already collected above if the query returned it.
        List<Ticket> relations = repeatTicketList.stream().map(Ticket::fromOQSMap).filter(rel -> !Objects.equals(rel.getId(),ticketId)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(relations)){
            return PASS;
        }
        //单据号
        Map<String,BaseBill> billMap = baseBillService.selectBillDataByBillCodes(tenantId, billCodes).stream().collect(Collectors.toMap(BaseBill::getBillCode, Function.identity()));
        if (ValidatorUtil.isEmpty(billMap)) {
            return PASS;
        }

        List<String> scanBillDataStatus = Arrays.asList(BillDataStatus._0.getCode(), BillDataStatus._4.getCode());
        List<String> auditBillDataStatus = Arrays.asList(BillDataStatus._3.getCode(), BillDataStatus._1.getCode());
        // The own bill is looked up by the entity's bill code; if no loaded ticket carried that
        // code, the bill was never queried and the check passes.
        BaseBill selfBill = billMap.get(MapUtils.getString(ticket,EntityMeta.Ticket.BILL_CODE.code()));
        if (selfBill == null) {
            return PASS;
        }
        if (scanBillDataStatus.contains(selfBill.getBillDataStatus())){
            // Unlike check, candidates whose bill was not loaded are dropped first, so billMap.get
            // never returns null in the comparisons that follow.
            relations = relations.stream()
                    .filter(relationEntity -> billMap.containsKey(relationEntity.getBillCode()))
                    .filter(relationEntity -> selfBill.getBillTypeCode().equals(billMap.get(relationEntity.getBillCode()).getBillTypeCode()))
                    .collect(Collectors.toList());
        }
        if (auditBillDataStatus.contains(selfBill.getBillDataStatus())){
            relations = relations.stream()
                    .filter(relationEntity -> billMap.containsKey(relationEntity.getBillCode()))
                    .filter(relationEntity -> auditBillDataStatus.contains(billMap.get(relationEntity.getBillCode()).getBillDataStatus()))
                    .filter(relationEntity -> selfBill.getBillTypeCode().equals(billMap.get(relationEntity.getBillCode()).getBillTypeCode()))
                    .collect(Collectors.toList());
        }

        // Rendering matches check, except that relation here is a Ticket built from a loaded map
        // rather than a BillTicketRelation.
        String result = relations.stream().map(relation -> {
            checkParams.put("relation",relation);
            checkParams.put("relationBill",billMap.get(relation.getBillCode()));
            return CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.REPEAT.getCode(), checkParams, "发票同单据号：${(relationBill.billCode)!'-'}、扫描人：${(relationBill.billCreateUser)!} 重复");
        }).collect(Collectors.joining());

        return result(type, result);
    }

    /**
     * Keys for configurable display texts; the REPEAT code selects the user's duplicate message
     * text and is passed to CheckDisplay together with the built-in template.
     */
    public enum DisplayText {

        REPEAT("重复");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
