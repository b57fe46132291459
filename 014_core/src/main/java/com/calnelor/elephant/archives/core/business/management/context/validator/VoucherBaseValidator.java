/*
 * Loads the account vouchers named by a status-change request and checks that every id was found.
 * It then leaves the list in the validator context under "accountVouchers" for the voucher
 * validators that extend it.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephantarchives.entity.AccountVoucher;

import io.tordenor.web.utils.SpringContextUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class VoucherBaseValidator {

    protected void validator(
            ValidatorContext context,
            VoucherStatusAlter entity) {
        AccountVoucherRepository accountVoucherRepository = SpringContextUtil.getBean(AccountVoucherRepository.class);
        List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVoucherIds(entity.getVoucherIds());
        // An empty result gets its own message, "voucher ids invalid", separate from a partial
        // match.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(accountVouchers), "凭证Id无效");
        // For example, 5 requested ids with 4 vouchers found gives 5 != 4, so the message "some
        // voucher ids invalid" is used.
        ValidateUtils.checkArgument(entity.getVoucherIds().size() != accountVouchers.size(), "部分凭证Id无效");
        context.put("accountVouchers", accountVouchers);
    }
}
