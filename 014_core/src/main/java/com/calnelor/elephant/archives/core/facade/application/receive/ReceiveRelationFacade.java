/*
 * Declares two entry points for receiving relations. The archive-relation one may throw the
 * checked BusinessException, while the account-data level one declares no checked exception.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.facade.dto.AccountDataLevelRelationDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationDto;

public interface ReceiveRelationFacade {

    /**
     * 接收关联关系
     * @param archivesRelationDto
     * @throws BusinessException
     */
    void receiveRelation(ArchivesRelationDto archivesRelationDto) throws BusinessException;

    /**
     * 接收关联关系
     * @param relationDto
     */
    void receiveAccountDataRelation(AccountDataLevelRelationDto relationDto);

}
