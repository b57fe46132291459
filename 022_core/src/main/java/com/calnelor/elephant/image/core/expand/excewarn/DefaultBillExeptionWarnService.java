/*
 * Default dispatch component for bill exception warnings; its public check always returns a new
 * empty JSON object. Two private helpers test a bill map against a list of ticket maps by field
 * name, either for equal values on each ticket or for a ticket total matching the bill value.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 账单异常预警服务
 */

@Dispatch(isDefault = true)
@Component
public class DefaultBillExeptionWarnService {

    @Autowired
    private DroolsService droolsService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private TicketService ticketService;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 校验
     * @param baseBillEntity
     * @return
     */
    public JSONObject  check(BaseBillEntity baseBillEntity){

        // Whatever entity is passed, null included, the answer is an empty JSONObject.
        return new JSONObject();


    }


    /**
     * Gives true only if every ticket's secondField equals the bill's firstField by equals, or if
     * the list is empty. A missing key ends the loop with false, and a mismatch marks false
     * without ending it. Example: bill {a:"X"} with tickets [{b:"X"},{b:"Y"}] gives false.
     */
    private boolean checkOperatorEq(List<Map<String, Object>> ticketList, Map<String, Object> billMap
            , String firstField, String secondField){
        boolean checkResult = true;
        for(Map<String, Object> ticketMap : ticketList){
            if(!billMap.containsKey(firstField) || !ticketMap.containsKey(secondField)){
                checkResult = false;
                break;
            }
            if(!billMap.get(firstField).equals(ticketMap.get(secondField))){
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * Adds up the ticket values, skipping empty ones, and compares the bill value by compareTo, so
     * 2.50 plus 7.5 matches a bill of 10. Empty tickets sum to zero; an empty bill value returns
     * false.
     */
    private boolean checkOperatorSum(List<Map<String, Object>> ticketList, Map<String, Object> billMap
            , String firstField, String secondField){
        boolean checkResult = true;
        BigDecimal sumField = BigDecimal.ZERO;
        for(Map<String, Object> ticketMap : ticketList){
            if(!billMap.containsKey(firstField) || !ticketMap.containsKey(secondField) || ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(secondField)))){
                checkResult = false;
                break;
            }
            if(ValidatorUtil.isNotEmpty(StringHelp.safeToString(ticketMap.get(secondField)))) {
                sumField = sumField.add(new BigDecimal(String.valueOf(ticketMap.get(secondField))));
            }
        }
        if(ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(firstField)))){
            return false;
        }
        BigDecimal billField = new BigDecimal(String.valueOf(billMap.get(firstField)));
        if(billField.compareTo(sumField)!=0){
            checkResult = false;
        }
        return checkResult;
    }

}
