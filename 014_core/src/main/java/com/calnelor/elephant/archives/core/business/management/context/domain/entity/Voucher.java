/*
 * Wraps a BaseVoucher and adds getVoucherNoNumber, which reads its voucher number as a long
 * through Long.valueOf; Lombok supplies the getter and setter.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.calnelor.elephantarchives.entity.BaseVoucher;
import lombok.Data;

@Data
public class Voucher {
    private BaseVoucher baseVoucher;

    public long getVoucherNoNumber() {
        return Long.valueOf(baseVoucher.getVoucherNo());
    }

    public Voucher(BaseVoucher baseVoucher) {
        this.baseVoucher = baseVoucher;
    }
}
