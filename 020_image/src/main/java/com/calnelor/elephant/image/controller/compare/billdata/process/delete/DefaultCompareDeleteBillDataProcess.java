/*
 * Deletes the named bills of the current tenant unless they are locked or already submitted.
 * process loads the bills and splits them into deletable and blocked ones. It sends the
 * return-delete notice for the deletable bills and then deletes them through
 * CompareBillImageTicketService. The response is failed when nothing is found, when every found
 * bill is blocked, or when the delete reports false. Otherwise it is successful, with a message
 * naming both groups when some bills were blocked.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process.delete;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultCompareDeleteBillDataProcess extends AbstractProcess<BaseBillDeleteRequest, Boolean> {
    @Autowired
    private CompareBillImageTicketService billImageTicketService;
    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected void check(BaseBillDeleteRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BaseBillDeleteRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Codes with no stored bill drop out here and appear in neither group nor in any message.
        List<BaseBillEntity> billEntityList = this.baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), request.getBillCodes());

        if (ValidatorUtil.isEmpty(billEntityList)) {
            return CommonResponse.failed("无记录删除");
        }

        //单据状态有已锁定或已完成 则不可删除
        List<BaseBillEntity> updateBillList = Lists.newArrayList();
        List<String> cantDeletedBillCodes = Lists.newArrayList();

        // Status is compared against the BENN_LOCKED and BEEN_SUBMITTED codes; any other status,
        // including null, makes the bill deletable.
        billEntityList.stream().forEach(baseBillEntity -> {
            //单据状态有已锁定或已完成 则不可删除
            if (Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(),
                    BillDataStatusEnum.BEEN_SUBMITTED.getCode()).contains(baseBillEntity.getBillDataStatus())) {
                cantDeletedBillCodes.add(baseBillEntity.getBillCode());

            } else {
                updateBillList.add(baseBillEntity);
            }
        });


        String message = "删除成功";

        // Example: codes A and B, both locked, give a failed response naming A、B, and neither the
        // notice nor the delete is attempted.
        if (ValidatorUtil.isEmpty(updateBillList)) {
            message = String.format("单据%s已锁定或已完成，不可删除", StringHelp.join(cantDeletedBillCodes, "、"));
            return CommonResponse.failed(message);
        } else {
            //发送单据退回删除通知
            billImageTicketService.billReturnDeleteSend(authorizedUser.getTenantId(), updateBillList);
            // The notice was sent before deleteBillData runs, so it has already gone out even when
            // the delete returns false.
            List<String> updateBillCodes = updateBillList.stream().map(BaseBillEntity::getBillCode).collect(Collectors.toList());

            boolean result = billImageTicketService.deleteBillData(authorizedUser.getTenantId(), updateBillCodes, false);
            if (result) {

                // Example: A deletable and B locked, with the delete succeeding, give a success
                // message naming A as deleted and B as not deletable; with nothing blocked, the
                // message stays the plain success text.
                if (ValidatorUtil.isNotEmpty(cantDeletedBillCodes)) {
                    message = String.format("单据%s删除成功；单据%s未完成识别或已锁定，不可删除", StringHelp.join(updateBillCodes, "、"), StringHelp.join(cantDeletedBillCodes, "、"));
                }

                return CommonResponse.ok(message, true);
            }
        }


        return CommonResponse.failed("删除失败");
    }
}
