package com.calnelor.elephant.archives.core.facade.dto.voucher;

/**
 * Marks the data objects received as parts of a voucher.
 */
public interface VoucherBaseDto {
}
