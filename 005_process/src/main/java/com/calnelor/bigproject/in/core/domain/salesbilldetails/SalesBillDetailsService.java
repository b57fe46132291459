/*
 * Lists a bill's detail rows from salesbill_details by salesbill_no. DeleteBillService walks this
 * list to remove each detail together with its child rows, so a change to this lookup changes what
 * gets deleted.
 */
package com.calnelor.bigproject.in.core.domain.salesbilldetails;

import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.SalesBillDetailsEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SalesBillDetailsService {

    @Autowired
    private InEntityRepository repository;

    public List<SalesBillDetailsEntity> getSalesBillDetailsToSalesBillNo(String salesbillNo) {
        return repository.list("salesbill_details", SalesBillDetailsEntity.class, "salesbill_no", salesbillNo);
    }
}
