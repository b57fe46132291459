/*
 * Changes the receive status of the named bills in the current tenant and answers with the number
 * of rows changed. process looks the bills up by code, applies one shared column map to each bill
 * by its id and adds up the counts that updateByBillIdSelective returns.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UpdateReceiveStatusRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 变更收单状态: sets the receive status of the bills and answers how many rows changed.
 */
@Service
public class CompareUpdateReceiveStatusProcess extends AbstractProcess<UpdateReceiveStatusRequest, Integer> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected void check(UpdateReceiveStatusRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
        checkEmpty(request.getReceiveStatus(), "receiveStatus不能为空");
    }

    @Override
    protected CommonResponse<Integer> process(UpdateReceiveStatusRequest request) throws RuntimeException {
        // The same map, keyed by the column name receive_status, is reused for every bill in the
        // loop.
        JSONObject update = new JSONObject();
        update.put("receive_status", request.getReceiveStatus());
        int count = 0;
        // Codes with no matching bill in the tenant add nothing, so three codes of which two exist
        // give at most 2, and count can be lower than the number of codes sent.
        for (BaseBillEntity bill : baseBillService.selectBillDataByBillCodes(UserInfoHolder.get().getTenantId(), request.getBillCodes())) {
            count += baseBillService.updateByBillIdSelective(bill.getId(), update);
        }
        return CommonResponse.ok("成功", count);
    }
}
