/*
 * Carries the ids of vouchers whose submit status changes, as a Lombok data object.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import java.util.List;

import lombok.Data;

/**
 * @desc 凭证提交状态改变.
 */
@Data
public class VoucherSubmitStatusChange {

  private List<Long> voucherIds;

}
