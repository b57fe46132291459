/*
 * Deletes a bill's detail rows together with the rows in three child tables that point at each
 * detail, working detail by detail through InEntityRepository.
 */
package com.calnelor.bigproject.in.core.expand;

import com.calnelor.bigproject.in.core.domain.salesbilldetails.SalesBillDetailsService;
import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.SalesBillDetailsEntity;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteBillService {

    @Autowired
    private InEntityRepository repository;

    @Autowired
    private SalesBillDetailsService salesBillDetailsService;

    /** Deletes the bill's details with their adjustment amounts, goods receipts and loss traces. */
    public void deleteSalesBillDetailsData(String salesbillNo) {
        for (SalesBillDetailsEntity details : salesBillDetailsService.getSalesBillDetailsToSalesBillNo(salesbillNo)) {
            for (String child : Arrays.asList("adjustment_amount", "goods_receive", "loss_trace")) {
                // Each child table is read through SalesBillDetailsEntity only to get row ids, and
                // each matching row is then deleted one at a time.
                repository.list(child, SalesBillDetailsEntity.class, "salesbill_details_id", details.getId())
                        .forEach(row -> repository.delete(child, row.getId()));
            }
            // The detail row is deleted only after its three child tables have been cleared of
            // rows linked to it; a bill with no details deletes nothing.
            repository.delete("salesbill_details", details.getId());
        }
    }
}
