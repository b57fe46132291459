/*
 * Returns a whole bill for rescanning. process needs a logged-in user and a bill found by code. In
 * one selective update it sets both the bill's check status and its data status to returned, along
 * with the verify-back type, the given reason as remark, the user name and the current time. A log
 * entry is written only when that update reports at least one row, and the success response is
 * built from a message alone.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CheckBillBackReScanRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckBillBackReScanProcess extends AbstractProcess<CheckBillBackReScanRequest, Integer> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageReturnService imageReturnService;


    @Override
    protected void check(CheckBillBackReScanRequest request) throws ValidationException {
        super.check(request);
        // backReason is required because it becomes both the bill's back_remark and the log
        // remark.
        checkEmpty(request.getBillCode(), "billCode不能为空!");
        checkEmpty(request.getBackReason(), "backReason不能为空!");
    }

    @Override
    protected CommonResponse<Integer> process(CheckBillBackReScanRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            // A missing user context is thrown rather than returned as a failed response.
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // 当点击右侧的“单据退回重扫” 按钮时，默认将该发票其检查状态更新为"已退回"，并将处理的状态更新为"已退回"。
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        if (null == billEntity) {
            return CommonResponse.failed("没有找到业务单数据");
        }
        JSONObject update = new JSONObject();
        update.put("bill_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
        update.put("bill_data_status", BillDataStatusEnum.BEEN_RETURNED.getCode());
        update.put("bill_data_time", System.currentTimeMillis());
        update.put("back_type", BackTypeEnum.VERIFY_BACK.getCode());
        update.put("back_remark", request.getBackReason());
        update.put("back_user", authorizedUser.getUsername());
        // The row count decides the outcome: a count of 0 gives a failed response and skips the
        // log.
        int count = baseBillService.updateByBillIdSelective(billEntity.getId(), update);
        if (count == 0) {
            return CommonResponse.failed("无记录更新");
        }
        // 添加日志
        imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(), request.getBillCode(), null,
                String.valueOf(BackTypeEnum.VERIFY_BACK.getCode()), "0", request.getBackReason(), authorizedUser.getId(), authorizedUser.getUsername(), true, LogOperateTypeEnum.BACK.getCode(), "", "", ""));

        return CommonResponse.ok("退回成功");
    }
}
