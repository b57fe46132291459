/*
 * Default dispatch component for comparing a bill with its tickets; its public check returns an
 * empty JSON object. Two private helpers take a bill map, a list of ticket maps and two field
 * names: one tests field equality per ticket, the other tests that the ticket values sum to the
 * bill value.
 */
package com.calnelor.elephant.image.core.expand.compare.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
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
 * 比较服务
 */

@Dispatch(isDefault = true)
@Component
public class DefaultCompareBillExeptionWarnService {

    @Autowired
    private DroolsService droolsService;
    @Autowired
    private CompareBaseBillService baseBillService;
    @Autowired
    private CompareTicketService ticketService;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 校验
     * @param baseBillEntity
     * @return
     */
    public JSONObject  check(BaseBillEntity baseBillEntity){

        // The result does not depend on the entity; any argument, null included, yields a new
        // empty JSONObject.
        return new JSONObject();


    }


    /**
     * True when each ticket's secondField equals the bill's firstField, and true for an empty
     * list; a missing key breaks out with false, while a mismatch sets false and keeps looping.
     * Example: bill {a:5} with tickets [{b:5},{b:6}] gives false.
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
     * Sums the non-empty ticket values as BigDecimal and compares them with the bill value by
     * compareTo, which ignores scale: 3.5, empty and 6.5 sum to 10.0, matching a bill value of
     * 10.00. An empty bill value gives false.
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
