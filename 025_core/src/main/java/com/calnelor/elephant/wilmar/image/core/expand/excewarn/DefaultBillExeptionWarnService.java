/*
 * Checks one bill against its tenant's exception rules and returns a JSON update that carries the
 * collected messages under exception_info. check fetches the rule set from BizRuleService. For
 * each rule it loads the bill row through BaseBillService and all matching tickets page by page
 * through TicketService, then passes both to checkOperatorEq or checkOperatorSum according to the
 * rule's operator. Each failed rule adds its message and a semicolon, and after the rule loop the
 * text from BizRuleService's self-check is appended last.
 */
package com.calnelor.elephant.wilmar.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.bean.BillExceptionBean;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Dispatch(isDefault = true)
@Component
public class DefaultBillExeptionWarnService {

    @Autowired
    private DroolsService droolsService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private BizRuleService bizRuleService;

    /**
     * Built from getClass(), so a subclass logs under its own class name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Returns an empty JSONObject with no exception_info key when the entity is empty, when the
     * first rule group's rules array is empty, or when a rule finds no bill row; in those cases
     * the self-check is not run. With no rule groups at all, exception_info holds only the
     * self-check text. Example: rules A and B failing, with self-check text C, give "A;B;C".
     */
    public JSONObject check(BaseBillEntity baseBillEntity){
        JSONObject update = new JSONObject();
        if(ValidatorUtil.isEmpty(baseBillEntity)){
            return update;
        }
        JSONArray results = bizRuleService.checkBillException(baseBillEntity.getTenantId());
        StringBuilder exceptionBuilder = new StringBuilder();
        StringBuilder lustHandleExeJsonStr = new StringBuilder();
        if (ValidatorUtil.isNotEmpty(results)) {
            if(ValidatorUtil.isEmpty(results.getJSONObject(0).getJSONArray("rules"))){
                return update;
            }
            // Only the element at index 0 of the result array is parsed into BillExceptionBean
            // rules; any further elements are not read.
            List<BillExceptionBean> list = JSONArray.parseArray(results.getJSONObject(0).getJSONArray("rules").toJSONString(),BillExceptionBean.class);
            for (BillExceptionBean exceptionBean:list){
                // 单据信息
                String firstObjType = exceptionBean.getFirstObjType();
				// The bill row is looked up under the rule's first object type by the entity's id;
				// an empty result ends check at once, so messages gathered from earlier rules are
				// not returned.
				Map<String, Object> billMap = baseBillService.selectByParentId(firstObjType,baseBillEntity.getId());
				if(ValidatorUtil.isEmpty(billMap)){
				    return update;
                }
				// 发票信息
                String ticketCode = String.valueOf(exceptionBean.getSecondObjType());
                String firstField = String.valueOf(exceptionBean.getFirstObjField());
                String secondField = String.valueOf(exceptionBean.getSecondObjField());
                // The ticket count for this tenant, ticket code and bill code decides how many
                // pages are read below, with page numbers sent starting at 1.
                Integer total = ticketService.countTicketByBillCode(baseBillEntity.getTenantId(), ticketCode, baseBillEntity.getBillCode());
                Integer pageNo = 1;
                // Ticket pages hold 300 rows; the count left drops by 300 per page. Example: 650
                // tickets gives passes at 650, 350 and 50.
                Integer pageSize = 300;
                // Every page is gathered first, so the rule (a sum too) is checked once over all of
                // the bill's tickets.
                List<Map<String, Object>> ticketList = new ArrayList<>();
                for (int left = total; left > 0; left -= pageSize) {
                    ticketList.addAll(ticketService.selectTicketByBillCode(baseBillEntity.getTenantId(), ticketCode, baseBillEntity.getBillCode(),pageNo++,pageSize));
                }
                // With no tickets, the rule is skipped and adds no message, whatever its operator.
                if (total > 0) {
                    String op = exceptionBean.getOperator();
                    boolean checkResult = true;
                    // Operators other than eq and sum match no case, so they run no check and add
                    // no message.
                    switch (op) {
                        case "eq":
                            try {
                                checkResult = checkOperatorEq(ticketList, billMap, firstField, secondField);
                                if (!checkResult) {
                                    exceptionBuilder.append(exceptionBean.getMessage()).append(";");
                                }
                            } catch (Exception e) {
                                // When a check throws, the exception is logged and the rule's
                                // message is not added, so this rule does not flag the bill.
                                logger.error("单据[{}]校验eq失败!,error[{}]", baseBillEntity.getBillCode(), e);
                            }
                            break;
                        case "sum":
                            try {
                                checkResult = checkOperatorSum(ticketList, billMap, firstField, secondField);
                                if (!checkResult) {
                                    exceptionBuilder.append(exceptionBean.getMessage()).append(";");
                                }
                            } catch (Exception e) {
                                logger.error("单据[{}]校验sum失败!,error[{}]", baseBillEntity.getBillCode(), e);
                            }
                            break;
                    }
                }
            }
        }
        // The self-check runs on the whole entity converted to JSON, and its text is appended with
        // no separator after the last rule message.
        String selfException = bizRuleService.checkBillSelfException(baseBillEntity.getTenantId(), BeanUtils.convertJSON(baseBillEntity));
        exceptionBuilder.append(selfException);
        update.put("exception_info",exceptionBuilder.toString());

        return update;
    }

    /**
     * 规则逻辑判断：eq判断
     */
    private boolean checkOperatorEq(List<Map<String, Object>> ticketList,Map<String, Object> billMap,String firstField,String secondField){
        // Fails when any ticket's secondField differs from the bill's firstField, or when either
        // map lacks its key, which also stops the loop. Values are compared with equals, so a bill
        // value of Integer 5 and a ticket value of Long 5 do not match.
        boolean checkResult = true;
        for (Map<String, Object> ticketMap:ticketList){
            if(!billMap.containsKey(firstField) || !ticketMap.containsKey(secondField)){
                checkResult = false;
                break;
            }
            if (!billMap.get(firstField).equals(ticketMap.get(secondField))) {
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * 规则逻辑判断：sum判断
     */
    private boolean checkOperatorSum(List<Map<String, Object>> ticketList,Map<String, Object> billMap,String firstField,String secondField) {
        // Adds up the tickets' secondField values as BigDecimal and passes only if compareTo finds
        // the sum equal to the bill's firstField, which ignores scale: tickets of 100.00 and 50.5
        // sum to 150.50, which matches a bill value of 150.5.
        boolean checkResult = true;
        BigDecimal sumField = BigDecimal.ZERO;
        for (Map<String, Object> ticketMap: ticketList){
            // Requires the bill to hold a non-empty firstField value, not just the ticket.
            if(!billMap.containsKey(firstField) || !ticketMap.containsKey(secondField) || ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(firstField)))){
                checkResult = false;
                break;
            }
            // Tickets whose value is empty text are left out of the sum rather than failing the
            // rule.
            if (ValidatorUtil.isNotEmpty(StringHelp.safeToString(ticketMap.get(secondField)))) {
                sumField = sumField.add(new BigDecimal(String.valueOf(ticketMap.get(secondField))));
            }
        }
        // Checked again after the loop because the in-loop check does not run when the ticket list
        // is empty.
        if(ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(firstField)))){
            return false;
        }
        // Text that BigDecimal cannot parse throws NumberFormatException, which check catches and
        // logs.
        BigDecimal billField = new BigDecimal(String.valueOf(billMap.get(firstField)));
        if(0 != billField.compareTo(sumField)){
            checkResult = false;
        }
        return checkResult;
    }

}
