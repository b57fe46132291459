/*
 * Declares bill sorting operations: custody-type and updateBillElectric updates, composing bills
 * into an archive, removing an archive or bills from a voucher, adding bills, submitting, looking
 * up a bill by account number, and two paperArchiveSorting overloads. The write methods are
 * annotated @OqsTransactional and take @Valid DTOs. queryElectricBill and the map-based
 * paperArchiveSorting carry no such annotation.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.calnelor.elephant.archives.core.business.entity.BillEntity;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveRemoveDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveSubmitDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillComposeDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillIdDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillOperateDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.CustodyTypeUpdateDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

public interface BillSortFacade {

    @OqsTransactional
    void updateCustodyType(@Valid CustodyTypeUpdateDto dto);

    @OqsTransactional
    void updateBillElectric(@Valid BillIdDto idDto);

    @OqsTransactional
    void composeBill(@Valid BillComposeDto param);

    @OqsTransactional
    String removeBillArchive(@Valid BillArchiveRemoveDto dto);

    @OqsTransactional
    void removeBillFromVoucher(@Valid BillOperateDto dto);

    @OqsTransactional
    void addBill(@Valid BillOperateDto billOperateDto);

    @OqsTransactional
    void submit(@Valid BillArchiveSubmitDto dto);

    BillEntity queryElectricBill(@NotBlank String accountNo);

    void paperArchiveSorting(Map<String, Object>  billParam, boolean needParseVoucher);

    @OqsTransactional
    void paperArchiveSorting(Long voucherId, boolean archive);
}
