/*
 * Flags an invoice or machine-printed ticket whose invoice number is one below or one above that
 * of another ticket with the same invoice code and date, where that other ticket belongs to a
 * different bill of the same bill type. The check first requires the ticket's bill to exist, to be
 * an expenses or account bill and not to be marked as non-business-expense. It then branches on
 * the bill's data status: to-be-submitted or returned bills match neighbours on bills of any
 * status, while locked or submitted bills match only neighbours on locked or submitted bills.
 * findJoinTicketList runs the ticket query and filters the rows through a second bill lookup.
 * check writes a message for each neighbour whose bill has the same purchaser tax number and,
 * unless told not to, queues a recheck for every neighbour found.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.ticket;

import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketCheck;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomTicketConsecutiveCheck extends TicketCheck {

    private static final Logger log= LoggerFactory.getLogger(CustomTicketConsecutiveCheck.class);

    /**
     * Key used to read this check's user and system configs and to resolve its result type.
     */
    public static final String CHECK_CODE="custom_consecutive_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // A missing user config falls back to an empty DTO, so the display texts are read from a
        // default object.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // The resolved type is passed unchanged to result at the end, together with the
        // accumulated message.
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if(ticket == null){
            return PASS;
        }
        // Defaults to true when the flag is absent. Recheck messages sent below set it to false,
        // so a ticket rechecked because of a neighbour does not push rechecks back again.
        Boolean isPushJoin=ValidatorUtil.isNotEmpty(ticket.getBoolean("isPushJoin"))?ticket.getBoolean("isPushJoin"):true;
        // A StringBuilder is used because the lambdas below append to it and cannot reassign a
        // local String.
        StringBuilder message = new StringBuilder();
        String ticketCode = ticket.getString("ticket_code");
        String billCode = ticket.getString("bill_code");
        Long tenantId =ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        //判断单据相关信息
        if(ValidatorUtil.isEmpty(billCode)){
            return PASS;
        }
        // The bill is looked up by tenant and bill code. A missing bill makes the ticket pass.
        BaseBillEntity baseBillEntity=baseBillService.selectBaseBillByCode(tenantId,billCode);
        if(ValidatorUtil.isEmpty(baseBillEntity)){
            return PASS;
        }
        // Kept so that neighbours count only when their bill has the same purchaser tax number.
        String billPurchaserTaxNo = baseBillEntity.getPurchaserTaxNo();
        if(!EntityEnum.EXPENSES_BILL.getCode().equals(baseBillEntity.getBillTypeCode())&&!EntityEnum.ACCOUNT_BILL.getCode().equals(baseBillEntity.getBillTypeCode())){
            return PASS;
        }
        // Only the first row is read. Its is_business_expenses and bill_data_status values decide
        // the path, compared as strings against the enum codes.
        List<Map<String, Object>> mapList=baseBillService.selectBillByBillCode(tenantId,billCode,baseBillEntity.getBillTypeCode());
        // Only an explicit NO passes here. Any other value, including null, goes on to the checks.
        if(YesOrNoEnum.NO.getCode().toString().equals(mapList.get(0).get("is_business_expenses"))){
            return PASS;
        }
        // Other ticket codes skip the search and fall through to a result with an empty message.
        if(EntityEnum.TICKET_INVOICE.getCode().equals(ticketCode)||EntityEnum.TICKET_MACHINE.getCode().equals(ticketCode)){
            // Bills still to be submitted or returned search neighbours without restricting the
            // neighbour bill's status.
            if(BillDataStatusEnum.TO_BE_SUBMIT.getCode().toString().equals(mapList.get(0).get("bill_data_status"))||BillDataStatusEnum.BEEN_RETURNED.getCode().toString().equals(mapList.get(0).get("bill_data_status"))){
                String invoiceNo = ticket.getString("invoice_no");
                String invoiceCode = ticket.getString("invoice_code");
                Long invoiceDate = ticket.getLong("invoice_date");
                // Without a number, code and date, or with a non-numeric number, neighbours cannot
                // be computed, so the ticket passes.
                if (ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil.isEmpty(invoiceDate)||!ValidatorUtil.isNumber(invoiceNo)) {
                    return PASS;
                }
                // BigDecimal keeps numbers of any length exact. The formatter pads and truncates
                // the neighbours to the original length, so "00012345" gives "00012344" and
                // "00012346". For "99999999" the upper neighbour 100000000 keeps only its low
                // eight digits, "00000000".
                BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
                BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
                BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);
                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumIntegerDigits(invoiceNo.length());
                nf.setMinimumIntegerDigits(invoiceNo.length());
                String upInvoiceNo = nf.format(intUpInvoiceNo);
                String downInvoiceNo = nf.format(intDownInvoiceNo);
                // A null status list turns off the status filter in findJoinTicketList.
                List<Map<String, Object>> upInvoiceNoMaps = findJoinTicketList(tenantId, upInvoiceNo, downInvoiceNo, invoiceCode, ticketCode, invoiceDate, billCode, baseBillEntity.getBillTypeCode(),null);
                List<Tuple2<String,String>> billCodeList= Lists.newArrayList();
                if(ValidatorUtil.isNotEmpty(upInvoiceNoMaps)&&upInvoiceNoMaps.size()>0){
                    billCodeList.addAll(upInvoiceNoMaps.stream().map(map->new Tuple2<>(StringHelp.safeToString(map.get("bill_code")),StringHelp.safeToString(map.get("scan_user_name")))).collect(Collectors.toList()));
                    upInvoiceNoMaps.stream().forEach(temp->{
                        // Each neighbour's bill is loaded again. A message is written only when
                        // that bill exists and its purchaser tax number equals this bill's.
                        BaseBillEntity joinBill=baseBillService.selectBaseBillByCode(tenantId,temp.get("bill_code").toString());
                        if(ValidatorUtil.isNotEmpty(joinBill)&&billPurchaserTaxNo.equals(joinBill.getPurchaserTaxNo())){
                            // joinBill is overwritten on every match, so each appended text uses
                            // the current neighbour's bill. The template reads billCode and
                            // billCreateUser from it and shows '-' when either is absent.
                            checkParams.put("joinBill",joinBill);
                            message.append(CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.CONSECUTIVE.getCode(), checkParams, "发票连号：与【单据号：${(joinBill.billCode)!'-'}，提单人：${(joinBill.billCreateUser)!'-'}】连号"));
                        }
                    });
                    if(isPushJoin){
                        // Every neighbour gets a recheck message, whether or not its tax number
                        // matched. isPushJoin is set to false in the message so that recheck does
                        // not fan out again.
                        upInvoiceNoMaps.forEach(map->{
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("ticketId",map.get("id"));
                            paramMap.put("ticketCode",map.get("ticket_code"));
                            paramMap.put("source","连号关联发起重算");
                            paramMap.put("isPushJoin",false);
                            Map<String, Object> headers = new HashMap<>();
                            headers.put("tenantCode",ticket.getString(EntityMeta.Ticket.TICKET_CODE.code()));
                            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue",paramMap,headers);
                        });
                    }
                }

            }else if(BillDataStatusEnum.BENN_LOCKED.getCode().toString().equals(mapList.get(0).get("bill_data_status"))||BillDataStatusEnum.BEEN_SUBMITTED.getCode().toString().equals(mapList.get(0).get("bill_data_status"))){
                String invoiceNo = ticket.getString("invoice_no");
                String invoiceCode = ticket.getString("invoice_code");
                Long invoiceDate = ticket.getLong("invoice_date");
                if (ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil.isEmpty(invoiceDate)||!ValidatorUtil.isNumber(invoiceNo)) {
                    return PASS;
                }
                BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
                BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
                BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);
                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumIntegerDigits(invoiceNo.length());
                nf.setMinimumIntegerDigits(invoiceNo.length());
                String upInvoiceNo = nf.format(intUpInvoiceNo);
                String downInvoiceNo = nf.format(intDownInvoiceNo);
                // The status list makes findJoinTicketList keep only neighbours on bills that are
                // locked or submitted.
                List<Map<String, Object>> upInvoiceNoMaps = findJoinTicketList(tenantId, upInvoiceNo, downInvoiceNo, invoiceCode, ticketCode, invoiceDate, billCode, baseBillEntity.getBillTypeCode(),Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode().toString(),BillDataStatusEnum.BEEN_SUBMITTED.getCode().toString()));
                List<Tuple2<String,String>> billCodeList= Lists.newArrayList();
                if(ValidatorUtil.isNotEmpty(upInvoiceNoMaps)&&upInvoiceNoMaps.size()>0){
                    billCodeList.addAll(upInvoiceNoMaps.stream().map(map->new Tuple2<>(StringHelp.safeToString(map.get("bill_code")),StringHelp.safeToString(map.get("scan_user_name")))).collect(Collectors.toList()));
                    upInvoiceNoMaps.stream().forEach(temp->{
                        BaseBillEntity joinBill=baseBillService.selectBaseBillByCode(tenantId,temp.get("bill_code").toString());
                        if(ValidatorUtil.isNotEmpty(joinBill)&&billPurchaserTaxNo.equals(joinBill.getPurchaserTaxNo())){
                            checkParams.put("joinBill",joinBill);
                            message.append(CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.CONSECUTIVE.getCode(), checkParams, "发票连号：与【单据号：${(joinBill.billCode)!'-'}，提单人：${(joinBill.billCreateUser)!'-'}】连号"));
                        }
                    });
                    // Boolean.TRUE.equals reads a null flag as false.
                    if(Boolean.TRUE.equals(isPushJoin)){
                        upInvoiceNoMaps.forEach(map->{
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("ticketId",map.get("id"));
                            paramMap.put("ticketCode",map.get("ticket_code"));
                            paramMap.put("source","连号关联发起重算");
                            paramMap.put("isPushJoin",false);
                            Map<String, Object> headers = new HashMap<>();
                            headers.put("tenantCode",ticket.getString(EntityMeta.Ticket.TICKET_CODE.code()));
                            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue",paramMap,headers);
                        });
                    }
                }
            }
        }
        // If no neighbour matched, the message is empty.
        return this.result(type,message.toString());
    }
    /**
     * Queries tickets of the given ticket code that sit on the two neighbouring numbers, then
     * keeps only rows whose bill is a business expense and, when billDataStatus is non-empty,
     * whose bill status is in that list.
     */
    private List<Map<String,Object>> findJoinTicketList(Long tenantId,String upInvoiceNo,String downInvoiceNo,String invoiceCode,String ticketCode,Long invoiceDate,String billCode,String billTypeCode,List<String> billDataStatus){
        // The conditions are: same tenant, either neighbour number, same invoice code and date,
        // same bill entity type, and a bill code different from the current bill. The last one
        // leaves out consecutive tickets on the same bill.
        RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq,tenantId)
                .field("invoice_no", ConditionOp.in, Arrays.asList(upInvoiceNo, downInvoiceNo))
                .field("invoice_code", ConditionOp.eq, invoiceCode)
                .field("invoice_date", ConditionOp.eq, invoiceDate)
                .field("bill_entity_code", ConditionOp.eq, billTypeCode)
                .field("bill_code", ConditionOp.ne, billCode);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        // ticketCode chooses which ticket entity is queried, so invoices are compared only with
        // invoices and machine tickets only with machine tickets.
        List<Map<String,Object>> list=ticketService.selectByCondition(ticketCode,queryRequest);
        // The bill is queried once per returned row. Rows whose bill lookup is empty or whose
        // first row is empty are dropped.
        List<Map<String,Object>> maps=list.stream().filter(map->{
            String nowBillCode=StringHelp.safeToString(map.get("bill_code")) ;
            List<Map<String, Object>> nowBillList=baseBillService.selectBillByBillCode(tenantId,nowBillCode,billTypeCode);
            if(ValidatorUtil.isNotEmpty(nowBillList)&&nowBillList.size()>0){
                if(ValidatorUtil.isNotEmpty(nowBillList.get(0))){
                    // A null or empty status list applies only the business-expense condition.
                    if(ValidatorUtil.isEmpty(billDataStatus)){
                        if(YesOrNoEnum.YES.getCode().toString().equals(nowBillList.get(0).get("is_business_expenses"))){
                            return true;
                        }
                    }else if(ValidatorUtil.isNotEmpty(billDataStatus)){
                        // The bill's status is converted with toString before the membership test,
                        // matching the string codes the caller passes.
                        if(YesOrNoEnum.YES.getCode().toString().equals(nowBillList.get(0).get("is_business_expenses"))&&billDataStatus.contains(nowBillList.get(0).get("bill_data_status").toString())){
                            return true;
                        }
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());
        return maps;
    }


    /**
     * The code is the key that CheckDisplay uses to pick the display text for a consecutive-number
     * match.
     */
    public enum DisplayText {
        CONSECUTIVE("连号");
        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    /**
     * These services are set once through the constructor and shared by check and
     * findJoinTicketList.
     */
    private final BaseBillService baseBillService;
    private final TicketService ticketService;
    private final MQUtils rabbitmqUtils;

    public CustomTicketConsecutiveCheck(BaseBillService baseBillService, TicketService ticketService, MQUtils rabbitmqUtils) {
        this.baseBillService = baseBillService;
        this.ticketService = ticketService;
        this.rabbitmqUtils = rabbitmqUtils;
    }
}
