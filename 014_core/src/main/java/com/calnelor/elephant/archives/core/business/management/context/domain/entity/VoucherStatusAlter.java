/*
 * Holds a list of voucher ids, with Lombok-generated accessors.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import java.util.List;
import lombok.Data;

@Data
public class VoucherStatusAlter {
    private List<Long> voucherIds;
}
