/*
 * Spring service that forwards both relation-receiving calls unchanged to RelationAppService and
 * adds no checks or error handling of its own. Any BusinessException or other exception from that
 * service therefore reaches the caller.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.facade.dto.AccountDataLevelRelationDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationDto;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ReceiveRelationFacadeImpl implements ReceiveRelationFacade {

    private final RelationAppService relationAppService;

    /**
     * The single dependency is set once through this constructor, which Spring uses for injection,
     * and is never reassigned.
     */
    public ReceiveRelationFacadeImpl(RelationAppService relationAppService) {
        this.relationAppService = relationAppService;
    }

    @Override
    public void receiveRelation(ArchivesRelationDto archivesRelationDto) throws BusinessException {
        relationAppService.receiveRelation(archivesRelationDto);
    }

    @Override
    public void receiveAccountDataRelation(AccountDataLevelRelationDto relationDto) {
        relationAppService.receiveAccountDataRelation(relationDto);
    }
}
