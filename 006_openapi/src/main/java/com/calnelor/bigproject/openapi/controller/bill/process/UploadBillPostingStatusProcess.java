/*
 * Validates a batch of bill posting-status records, aligns each record's two purchase-number
 * fields, and publishes the whole list as one message to the in.uploadBillPostingStatusQueue route
 * through a direct exchange. Validation stops at the first bad record; publishing errors are
 * caught and turned into a failed response.
 */
package com.calnelor.bigproject.openapi.controller.bill.process;

import com.calnelor.bigproject.in.core.util.DateTimeUtil;
import com.calnelor.bigproject.openapi.client.model.UploadBillPostingStatusRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadBillPostingStatusProcess extends AbstractApiProcess<List<UploadBillPostingStatusRequest>, Boolean> {
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(List<UploadBillPostingStatusRequest> requestList) throws ValidationException {
        super.check(requestList);
        for (UploadBillPostingStatusRequest request: requestList) {
            if (ValidatorUtil.isEmpty(request.getSalesbillNo())) {
                throw new ValidationException("单据编号【salesbillNo】不能为空");
            }
            // 状态不为C时才校验记账日期
            if(!("C".equals(request.getStatus()))) {
                if(ValidatorUtil.isNotEmpty(request.getPostingDate())){
                    try {
                        DateTimeUtil.getStrDate(request.getPostingDate());
                    }catch (Exception e){
                        throw new ValidationException("记账日期【postingDate】格式不正确,列：20200202");
                    }
                }else{
                    throw new ValidationException("记账日期【postingDate】不能为空");
                }
            }
        }
    }

    @Override
    protected CommonResponse<Boolean> process(List<UploadBillPostingStatusRequest> requestList) throws RuntimeException {
        try{
            if(ValidatorUtil.isNotEmpty(requestList)){
                for (UploadBillPostingStatusRequest req: requestList) {
                    // purchaseOrderItem wins when both are set: item 10 with purchaseNo 20 leaves
                    // both as 10. If only one is set it is copied to the other; if neither is set
                    // the record is unchanged.
                    if(ValidatorUtil.isNotEmpty(req.getPurchaseOrderItem())){
                        req.setPurchaseNo(req.getPurchaseOrderItem());
                    }else if(ValidatorUtil.isNotEmpty(req.getPurchaseNo())){
                        req.setPurchaseOrderItem(req.getPurchaseNo());
                    }
                }
                // Records are changed in place before sending, so the caller's list carries the
                // aligned values too; an empty list sends nothing yet still reports success.
                rabbitmqUtils.sendByDirectExchange("in.uploadBillPostingStatusQueue", requestList);
            }
            return CommonResponse.ok("记账状态上传成功. ");
        } catch (Exception e) {
            logger.info("记账状态上传异常,原因是：{}", e.getStackTrace());
            return CommonResponse.failed("记账状态上传失败");
        }
    }
}
