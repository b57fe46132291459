/*
 * Returns a whole business bill for rescanning by bill code. The bill is looked up for the current
 * user's tenant. Its check and data statuses are set to returned, and the back type, back remark
 * and back user are recorded in one selective update. A return record keyed by bill code is
 * written only after that update changes a row.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillBackReScanRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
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
         // Both the bill code and the back reason are required; the reason becomes the bill's
         // back_remark and the return record's remark.
         checkEmpty(request.getBillCode(), "billCode不能为空!");
         checkEmpty(request.getBackReason(), "backReason不能为空!");
    }


    @Override
    protected CommonResponse<Integer> process(CheckBillBackReScanRequest request) throws RuntimeException {

        // A missing user throws instead of returning a failed response; its tenant id scopes the
        // bill lookup.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        //查询业务单
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());

        if (null == billEntity) {
            return CommonResponse.failed("没有找到业务单数据");
        }

        // Both check and data status become BEEN_RETURNED in the same update, with the back type
        // fixed to VERIFY_BACK.
        JSONObject update = new JSONObject();
        update.put("bill_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
        update.put("bill_data_status", BillDataStatusEnum.BEEN_RETURNED.getCode());
        update.put("bill_data_time", System.currentTimeMillis());
        update.put("back_type", BackTypeEnum.VERIFY_BACK.getCode());
        update.put("back_remark", request.getBackReason());
        update.put("back_user", authorizedUser.getUsername());

        //退回重扫，更新业务数据相关信息
        int count = baseBillService.updateByBillIdSelective(billEntity.getId(), update);

        // When zero rows change, the call fails and no return record is saved. On success the
        // record is built with the bill code, a null image id and the remark from the request.
        if (count == 0) {
            return CommonResponse.failed("无记录更新");
        }

        //同时保存退回信息
        imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(), request.getBillCode(), null,
                BackTypeEnum.VERIFY_BACK.getCode(), 0, request.getBackReason(),
                authorizedUser.getId(), authorizedUser.getUsername(), true));

        // No data is passed with this success message, although the response type is Integer.
        return CommonResponse.ok("退回成功");
    }


}
