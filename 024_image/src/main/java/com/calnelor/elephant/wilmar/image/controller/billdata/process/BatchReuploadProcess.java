/*
 * Submits bills in the locked state for re-upload by publishing one message to the
 * billBatchReuploadQueue. Requested codes not found for the tenant, or in any other state, are
 * dropped silently. The message carries the locked codes as billCode objects, the operation type
 * and flag, the tenant and the operating user, and the call returns as soon as it is published.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BatchReUploadRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 批量重新下发：将已锁定状态的单据发送到重新下发队列
 */
@Service
public class BatchReuploadProcess extends AbstractProcess<BatchReUploadRequest, Boolean> {

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(BatchReUploadRequest request) throws ValidationException {
        super.check(request);
        // Both the bill codes and the operation type are required; operateFlag is passed through
        // without a check.
        if(ValidatorUtil.isEmpty(request.getBillCodes()) || ValidatorUtil.isEmpty(request.getOperateType())){
            throw new ValidationException("参数不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(BatchReUploadRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser= UserInfoHolder.get();
        if(null==authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The lookup is scoped to the caller's tenant, so codes of other tenants are not matched.
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(),request.getBillCodes());
        List<JSONObject> lockedBillCodeList = new ArrayList<>();
        // Each entry is an object with a billCode key, not a bare string, in the shape sent in
        // billNoList.
        billEntityList.stream().filter(bill-> BillDataStatusEnum.BENN_LOCKED.getCode().equals(bill.getBillDataStatus())).forEach(item->{
            JSONObject billJson = new JSONObject();
            billJson.put("billCode",item.getBillCode());
            lockedBillCodeList.add(billJson);
        });
        // Fails the whole request only when none of the requested bills is locked; a mix is
        // accepted with the others dropped.
        if(ValidatorUtil.isEmpty(lockedBillCodeList)){
            throw new ValidationException("已锁定状态单据为空");
        }
        JSONObject jsonObject =new JSONObject();
        jsonObject.put("billNoList",lockedBillCodeList);
        jsonObject.put("operateType",request.getOperateType());
        jsonObject.put("tenantId",authorizedUser.getTenantId());
        jsonObject.put("operationUserId",authorizedUser.getId());
        jsonObject.put("operationUserName",authorizedUser.getUsername());
        jsonObject.put("operateFlag",request.getOperateFlag());
        // One message covers all locked bills in the request.
        rabbitmqUtils.sendByDirectExchange("billBatchReuploadQueue",jsonObject);
        return  CommonResponse.ok("重新下发提交成功，请稍后查看结果；");
    }
}
