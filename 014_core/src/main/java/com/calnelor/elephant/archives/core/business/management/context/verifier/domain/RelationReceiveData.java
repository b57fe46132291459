/*
 * Carries relation input for the rules: an ArchivesRelationDto alongside the main map and archives
 * type, with the produced Relation list held as the process result.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.domain;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.verifier.BaseRuleData;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationDto;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class RelationReceiveData implements BaseRuleData<List<Relation>> {

    private Map<String,Object> mainData;

    private ArchivesTypeEnum entityType;

    private List<Relation> processResult;

    /**
     * 关系信息
     */
    private ArchivesRelationDto archivesRelationDto;

}
