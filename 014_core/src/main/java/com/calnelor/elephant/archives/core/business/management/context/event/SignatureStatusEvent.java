/*
 * Lombok data holder pairing a list of voucher ids with a signature status held as a string.
 */
package com.calnelor.elephant.archives.core.business.management.context.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
@Builder
public class SignatureStatusEvent {

    private List<Long> voucherIds;

    private String signatureStatus;
}
