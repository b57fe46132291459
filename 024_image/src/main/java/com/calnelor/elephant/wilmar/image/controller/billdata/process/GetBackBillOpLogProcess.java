/*
 * Returns the stored content of a bill's returned-status operation log as a JSON object. process
 * looks up one log entry for the bill code in the current tenant, filtered by the BEEN_RETURNED
 * status code. It then parses the entry's content text with fastjson. A missing entry, empty
 * content and content that parses to null all yield the same failure response.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.wilmar.image.core.domain.log.LogService;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取退单操作记录
 */
@Service
public class GetBackBillOpLogProcess extends AbstractProcess<GetBaseBillDetailRequest, JSONObject> {

    @Autowired
    private LogService logService;

    @Override
    protected void check(GetBaseBillDetailRequest request) throws ValidationException {
        // billCode is required because, together with the tenant, it is the only lookup key.
        if (ValidatorUtil.isEmpty(request.getBillCode())) {
            checkEmpty(request.getBillCode(), "billCode\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetBaseBillDetailRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
        }

        // Only one entry is read even if the bill was returned several times;
        // selectBillStatusOpLogOne decides which one.
        LogBillEntity billEntity = logService.selectBillStatusOpLogOne(authorizedUser.getTenantId(), request.getBillCode(),
                BillDataStatusEnum.BEEN_RETURNED.getCode());
        if(null == billEntity){
            return CommonResponse.failed("\u672a\u627e\u5230\u64cd\u4f5c\u8bb0\u5f55");
        }

        if(StringHelp.safeIsEmpty(billEntity.getContent())){
            return CommonResponse.failed("\u672a\u627e\u5230\u64cd\u4f5c\u8bb0\u5f55");
        }

        // The content must be JSON object text. fastjson's parseObject throws on malformed text,
        // and that exception is not caught here. So only empty content, or content that parses to
        // null, gets the failure response.
        JSONObject content = JSONObject.parseObject(billEntity.getContent());

        if(null == content){
            return CommonResponse.failed("\u672a\u627e\u5230\u64cd\u4f5c\u8bb0\u5f55");
        }

        return CommonResponse.ok("\u6210\u529f", content);
    }
}
