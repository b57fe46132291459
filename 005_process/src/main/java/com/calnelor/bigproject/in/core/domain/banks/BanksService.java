/*
 * Reads the supplier's bank rows through InEntityRepository, matching on the identifier_no column.
 */
package com.calnelor.bigproject.in.core.domain.banks;

import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.BanksEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BanksService {

    /**
     * Entity code under which the repository finds the bank rows.
     */
    private static final String CODE = "banks";

    @Autowired
    private InEntityRepository repository;

    /** Bank accounts of the supplier. */
    public List<BanksEntity> selectByIdentifierNo(String identifierNo) {
        // Lists every row whose identifier_no equals the argument, each read as a BanksEntity.
        return repository.list(CODE, BanksEntity.class, "identifier_no", identifierNo);
    }
}
