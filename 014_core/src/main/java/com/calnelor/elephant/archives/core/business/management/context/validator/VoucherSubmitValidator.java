/*
 * Validates voucher submission. Every voucher loaded by the base lookup must be in pending-submit
 * status. Each voucher is then sorted by whether it has child index relations, and the results are
 * written to the context under "voucher", "voucherIds" and "errorVoucherNos" for later steps.
 * Vouchers without children do not fail this validation; they are only collected.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator;

import cn.hutool.core.collection.CollectionUtil;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.IndexDirectionEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.VoucherSubmitStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class VoucherSubmitValidator extends VoucherBaseValidator implements Validator<VoucherStatusAlter, ValidatorResult> {
    private final RelationRepository relationRepository;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, VoucherStatusAlter entity) {
        super.validator(context, entity);
        List<AccountVoucher> accountVouchers = (List<AccountVoucher>) context.get("accountVouchers");
        Set<Long> voucherIds = CollectionUtil.newHashSet();
        Set<String> errorVoucherNos= CollectionUtil.newHashSet();
        Map<Long, String> voucherMap=Maps.newHashMap();
        CommonTools.forEach(accountVouchers, (i, map) -> {
            // A voucher whose status differs from the VoucherSubmitStatus._0 code is rejected with
            // "vouchers must all be pending submission".
            ValidateUtils.checkArgument(!VoucherSubmitStatus._0.getCode().equals(map.getStatus()), "凭证必须全是待提交状态");
            long voucherId = map.getId();
            // Blank voucher numbers become "", so several blank numbers collapse into one entry in
            // errorVoucherNos.
            String voucherNo= StringUtils.defaultIfBlank(map.getVoucherNo(),"");
            int archiveNum = relationRepository.countIndexWithoutSelf(voucherId, IndexDirectionEnum.CHILD);
            // A count of zero child index relations, with the voucher's own link excluded, marks
            // the voucher as an error. Any positive count keeps its id in voucherIds.
            if (archiveNum == 0) {
                errorVoucherNos.add(voucherNo);
            } else {
                voucherIds.add(voucherId);
            }
            // voucherMap holds every checked voucher, valid or not, mapping its id to its number.
            voucherMap.put(voucherId,voucherNo);
        });
        context.put("voucher",voucherMap);
        context.put("voucherIds",voucherIds);
        context.put("errorVoucherNos",errorVoucherNos);
        // The result is DEFAULT even when errorVoucherNos is non-empty, so callers must read that
        // set from the context.
        return ValidatorResult.DEFAULT;
    }
}
