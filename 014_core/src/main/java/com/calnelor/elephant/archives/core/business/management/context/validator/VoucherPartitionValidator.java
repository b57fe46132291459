/*
 * Validates returning vouchers in group TWO. It reuses the base voucher lookup and then tests each
 * voucher for two things: it must be in submitted or waiting-for-volume status, and it must not be
 * on loan.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator;

import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroupEnum;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.VoucherSubmitStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VoucherPartitionValidator extends VoucherBaseValidator implements Validator<VoucherStatusAlter, ValidatorResult> {
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public int group() {
        return ValidatorGroupEnum.TWO.getValue();
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, VoucherStatusAlter entity) {
        super.validator(context, entity);
        // This relies on super.validator having put the list under "accountVouchers" one line
        // earlier.
        List<AccountVoucher> accountVouchers = (List<AccountVoucher>) context.get("accountVouchers");
        accountVouchers.forEach(map -> {
            // The stored status string is compared with the VoucherSubmitStatus._1 code for each
            // voucher.
            ValidateUtils.checkArgument(!VoucherSubmitStatus._1.getCode().equals(map.getStatus()), "凭证必须全是已提交/待分册状态");
            // Turns the stored borrow code into the BorrowSituation enum so it can be compared
            // with NOT.
            BorrowSituation borrowSituation = EnumUtil.fromCode(BorrowSituation.class, map.getBorrowSituation());
            // Any value other than NOT is treated as on loan. The message includes the voucher's
            // archive number and says it cannot be returned while borrowed.
            ValidateUtils.checkArgument(!BorrowSituation.NOT.equals(borrowSituation), "档案编号:" + map.getArchiveNo() + "正在借阅中，不允许退回");
        });
        return ValidatorResult.DEFAULT;
    }
}
