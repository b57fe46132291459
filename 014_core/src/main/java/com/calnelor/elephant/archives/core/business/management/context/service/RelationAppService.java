package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.facade.dto.AccountDataLevelRelationDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.util.List;

/**
 * <p> 〈档案关联关系操作应用服务〉 </p>
 *
 */
public interface RelationAppService {

    /**
     * 档案漫游接口 信息入库 not api.
     *
     * @param archivesRelationDto 档案漫游参数
     */
    void receiveRelation(ArchivesRelationDto archivesRelationDto) throws BusinessException;

    /**
     * The transaction annotation sits above the Javadoc, which still applies to this method. Per
     * its Javadoc, this variant stores the relation inside a transaction and returns the relations
     * it stored, while receiveRelation returns nothing.
     */
    @OqsTransactional
    /**
     * 档案漫游接口 信息入库 有事务 not api.
     *
     * {@link #receiveRelation(ArchivesRelationDto)}.
     */
    List<Relation> receiveRelationWithoutLock(ArchivesRelationDto archivesRelationDto) throws BusinessException;
    
    /**
     * 档案相关关系重新计算功能
     *
     * @param relationId 关系id
     */
    void recalculateRelation(Long relationId);
    
    /**
     * 账户档案层级关联关系
     *
     * @param accountDataLevelRelationDto 账户档案等级关联关系
     */
    void receiveAccountDataRelation(AccountDataLevelRelationDto accountDataLevelRelationDto);
}
