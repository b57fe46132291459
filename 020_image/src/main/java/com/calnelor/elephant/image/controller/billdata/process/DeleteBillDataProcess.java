package com.calnelor.elephant.image.controller.billdata.process;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除单据信息(只能删除待提交和暂挂起的)
 */
@Service
public class DeleteBillDataProcess extends AbstractProcess<BaseBillDeleteRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageService imageService;
    @Autowired
    private TicketService ticketService;

    @Override
    protected void check(BaseBillDeleteRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes\u4e0d\u80fd\u4e3a\u7a7a");
    }

    @Override
    protected CommonResponse<Boolean> process(BaseBillDeleteRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
        }

        List<String> updateBillCodes = Lists.newArrayList();
        List<String> cantDeletedBillCodes = Lists.newArrayList();
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(),
                request.getBillCodes());
        // Only bills in the to-be-submitted or pending-hang status are considered; bills in any
        // other status, or codes with no matching bill for this tenant, land in neither list and
        // are silently ignored.
        billEntityList.stream().forEach(baseBillEntity -> {
            if (BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())
                    || BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
                Integer noFinishRecCount = imageService.noFinishRecImageCount(authorizedUser.getTenantId(), baseBillEntity.getBillCode());
                // A bill that still has images not finished with recognition is kept back, so its
                // images are not removed mid-recognition.
                if (noFinishRecCount > 0) {
                    cantDeletedBillCodes.add(baseBillEntity.getBillCode());
                } else {
                    // 如果是其他单据或以M结尾的报销单,影像数量与凭证数量不匹配时不能删除
                    if ("otherBill".equals(baseBillEntity.getBillTypeCode())
                            || ("expensesBill".equals(baseBillEntity.getBillTypeCode()) && baseBillEntity.getBillCode().endsWith("M"))) {
                        long imageCount = imageService.countImageByBillCode(authorizedUser.getTenantId(), baseBillEntity.getBillCode());
                        long ticketCount = ticketService.ticketCountByBillCode(authorizedUser.getTenantId(), baseBillEntity.getBillCode(), null);
                        // One image may go without a ticket: with 5 images, 4 tickets pass (4 < 4
                        // is false) but 3 tickets block deletion.
                        if (ticketCount < imageCount - 1) {
                            cantDeletedBillCodes.add(baseBillEntity.getBillCode());
                            // Return leaves only this lambda iteration, so the bill is not added
                            // to updateBillCodes and the loop goes on with the next bill.
                            return;
                        }
                    }

                    updateBillCodes.add(baseBillEntity.getBillCode());
                }
            }
        });
        String message = "\u5220\u9664\u6210\u529f";
        // With nothing deletable, an empty blocked list means every code was in a disallowed
        // status or missing; otherwise the blocked codes are reported.
        if (ValidatorUtil.isEmpty(updateBillCodes)) {
            if(ValidatorUtil.isEmpty(cantDeletedBillCodes)) {
                return CommonResponse.failed("\u53ea\u80fd\u5220\u9664\u5f85\u63d0\u4ea4\u548c\u6682\u6302\u8d77\u5355\u636e");
            }
            message = String.format("\u5355\u636e%s\u672a\u5b8c\u6210\u8bc6\u522b\uff0c\u4e0d\u53ef\u5220\u9664", StringHelp.join(cantDeletedBillCodes, "\u3001"));
            return CommonResponse.failed(message);
        }
        // Deletion is all-or-nothing from this method's view: a false result reports failure for
        // every code in updateBillCodes, even when some bills were blocked.
        boolean result = billImageTicketService.deleteBillData(authorizedUser.getTenantId(), updateBillCodes, false);
        if (result) {
            // On partial success the message lists both the deleted and the blocked codes.
            if(ValidatorUtil.isNotEmpty(cantDeletedBillCodes)) {
                message = String.format("\u5355\u636e%s\u5220\u9664\u6210\u529f\uff1b\u5355\u636e%s\u672a\u5b8c\u6210\u8bc6\u522b\uff0c\u4e0d\u53ef\u5220\u9664", StringHelp.join(updateBillCodes, "\u3001"), StringHelp.join(cantDeletedBillCodes, "\u3001"));
            }
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed("\u5220\u9664\u5931\u8d25");
    }
}
