/*
 * Implements index deletion by voucher by passing the voucher id straight to RelationRepository
 * and returning its int result unchanged. The class holds no state apart from that repository,
 * which is injected through the constructor.
 */
package com.calnelor.elephant.archives.core.facade.entity;

import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArchivesIndexFacadeImpl implements ArchivesIndexFacade {

    private final RelationRepository relationRepository;

    @Override
    public int deleteArchivesIndexByVoucherId(long voucherId) {
        return relationRepository.deleteArchivesIndexByVoucherId(voucherId);
    }

    public ArchivesIndexFacadeImpl(RelationRepository relationRepository) {
        this.relationRepository = relationRepository;
    }
}
