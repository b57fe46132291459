/*
 * Looks up one supplier row under the supplier code of InEntityRepository, either by identifier
 * number or by tax number.
 */
package com.calnelor.bigproject.in.core.domain.supplier;

import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.SupplierEntity;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupplierService {

    private static final String CODE = "supplier";

    @Autowired
    private InEntityRepository repository;

    public SupplierEntity selectSupplierByIdentifierNo(String identifierNo) {
        return repository.one(CODE, SupplierEntity.class, "identifier_no", identifierNo);
    }

    public SupplierEntity selectSupplierByTaxNo(String taxNo) {
        // The same single-row lookup as above, keyed on tax_no instead of identifier_no.
        return repository.one(CODE, SupplierEntity.class, "tax_no", taxNo);
    }
}
