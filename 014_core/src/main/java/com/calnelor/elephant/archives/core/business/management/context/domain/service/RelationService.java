package com.calnelor.elephant.archives.core.business.management.context.domain.service;

import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesEntityDto;
import com.calnelor.elephant.archives.core.facade.dto.RelationDto;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import io.vavr.Tuple3;

import java.util.List;

/**
 * Contract for validating, rooting, ordering and summarising parent-to-children relation lists;
 * every check reports failure by throwing, never by returning a flag.
 */
public interface RelationService {
    /**
     * 检查关联数据合法性
     * @param relationRootId 最上层
     * @param archivesRelationDtos 关联数据
     */
    void checkRelations(long relationRootId, List<RelationDto> archivesRelationDtos);

    /**
     * 根据关联数据合法性找到关系的根节点（关系中只存在child，他的parent将是根节点）
     * @param archivesRelationDtos 关联数据
     * @return 根节点
     */
    ArchivesEntityDto getRoot(List<RelationDto> archivesRelationDtos);

    /**
     * 对于一个树, 按层级排序, 上层在前
     *
     * @param relationRootId relationRootId
     * @param archivesRelationDtos archivesRelationDtos
     * @return sort result
     */
    List<RelationDto> sort(long relationRootId, List<RelationDto> archivesRelationDtos);

    /**
     * 计算材料的情况
     *
     * @param relationList relationList
     * @return 材料情况
     */
    List<Tuple3<ArchiveIndex, MaterialSituation, UniteYesNo>> calculateSituation(List<Relation> relationList);
}
