/*
 * Looks up the current tenant's operation-log entry for a bill in the BEEN_RETURNED status and
 * returns its stored content parsed as a JSON object. A missing entry, empty content and content
 * that parses to null each give the same failed response, so the caller cannot tell them apart.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.core.domain.log.LogService;
import com.calnelor.elephant.image.core.repository.model.LogBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 根据单据号查询退回的操作记录
 */
@Service
public class CompareGetBackBillOpLogProcess extends AbstractProcess<GetBaseBillDetailRequest, JSONObject> {

    @Autowired
    private LogService logService;

    @Override
    protected void check(final GetBaseBillDetailRequest request) throws ValidationException {
        // checkEmpty is only reached when the code is empty, so the outcome is the same as calling
        // it directly.
        if (ValidatorUtil.isEmpty(request.getBillCode())) {
            checkEmpty(request.getBillCode(), "billCode不能为空");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetBaseBillDetailRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            // A missing login is raised as a ValidationException rather than returned as a failed
            // response.
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The status code narrows the log to return operations, and the service returns a single
        // entry.
        LogBillEntity billEntity = logService.selectBillStatusOpLogOne(authorizedUser.getTenantId(), request.getBillCode(), BillDataStatusEnum.BEEN_RETURNED.getCode());
        if (null == billEntity) {
            return CommonResponse.failed("未找到操作记录");
        }
        if (StringHelp.safeIsEmpty(billEntity.getContent())) {
            return CommonResponse.failed("未找到操作记录");
        }
        // The content is stored as JSON text and is sent to the caller as it was parsed, with no
        // fixed fields.
        JSONObject content = JSONObject.parseObject(billEntity.getContent());
        if (null == content) {
            return CommonResponse.failed("未找到操作记录");
        }
        return CommonResponse.ok("成功", content);
    }
}
