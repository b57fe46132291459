/*
 * Reads central-user rows through InEntityRepository, keyed by the supplier's identifier_no.
 */
package com.calnelor.bigproject.in.core.domain.centraluser;

import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.CentralUserEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CentralUserService {

    /**
     * Entity code that selects the central_user rows in the repository.
     */
    private static final String CODE = "central_user";

    @Autowired
    private InEntityRepository repository;

    /** Central users of the supplier. */
    public List<CentralUserEntity> selectByIdentifierNo(String identifierNo) {
        // The column-value pairs follow the class argument; here there is one pair, so the rows
        // for this identifier_no come back.
        return repository.list(CODE, CentralUserEntity.class, "identifier_no", identifierNo);
    }
}
