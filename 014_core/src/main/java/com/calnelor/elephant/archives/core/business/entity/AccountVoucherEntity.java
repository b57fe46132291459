/*
 * Adds a map of extra values, keyed by string, to AccountVoucher. Lombok equality also compares
 * the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.AccountVoucher;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * AccountVoucherEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AccountVoucherEntity extends AccountVoucher implements BaseEntity {
    private Map<String, Object> ext;
}
