/*
 * Validates, roots and orders a tree described as parent-to-children relation records, and
 * computes material and sensitivity situations for each node of an indexed tree. checkRelations
 * and getRoot both require every non-root parent to appear as a child in some relation; getRoot
 * finds the root itself, while checkRelations and sort take its id as given. sort gives each
 * entity a depth starting from the root and returns relations top level first. calculateSituation
 * works on Relation records whose left/right values nest, treating everything inside a node's
 * range as its subtree and passing that subtree's flags to SituationConverter.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.domain.service.RelationService;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesEntityDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationChildDto;
import com.calnelor.elephant.archives.core.facade.dto.RelationDto;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Tuple3;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RelationServiceImpl implements RelationService {

    private static final Logger log = LoggerFactory.getLogger(RelationServiceImpl.class);

    @Override
    public void checkRelations(long relationRootId, List<RelationDto> archivesRelationDtos) {
        // Relations hanging directly off the root are skipped here; each other relation's parent
        // must be a child somewhere in the list, otherwise the chain up to the root is broken.
        archivesRelationDtos.stream()
                .filter(dto -> dto.getParent().getId() != relationRootId)
                .forEach(relationDto -> {
                            boolean contains = false;
                            for (RelationDto relationDto1 : archivesRelationDtos) {
                                // The scan includes the relation itself, so a relation that lists
                                // its own parent among its children passes this check.
                                if (relationDto1.getChildren().stream()
                                        .map(ArchivesRelationChildDto::getChild)
                                        .anyMatch(archivesEntityDto -> archivesEntityDto.getId() == relationDto.getParent().getId())) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                log.error("父节点：{} 不在任何子节点中", relationDto.getParent());
                                throw new BusinessException("层级关系断连");
                            }
                        }
                );

        List<RelationDto> collection = archivesRelationDtos.stream()
                .filter(relationDto -> relationDto.getParent().getId() == relationRootId)
                .collect(Collectors.toList());
        // Exactly one relation may have the root as parent: zero or two such relations both fail,
        // so all of the root's children must sit in a single relation.
        if (collection.size() != 1) {
            throw new BusinessException("关系数据中根节点错误");
        }
    }

    @Override
    public ArchivesEntityDto getRoot(List<RelationDto> archivesRelationDtos) {
        // A one-element array stands in for a mutable local, because the lambda below may only
        // capture effectively final variables.
        final ArchivesEntityDto[] root = new ArchivesEntityDto[1];
        archivesRelationDtos.forEach(relationDto -> {
            // A relation whose parent is also one of its own children would be its own ancestor,
            // so it is rejected before the root search.
            if (relationDto.getChildren().stream().anyMatch(child -> child.getChild().getId() == relationDto.getParent().getId())) {
                throw new BusinessException("parent被包含在child中");
            }
            boolean contains = false;
            for (RelationDto relationDto1 : archivesRelationDtos) {
                if (relationDto1.getChildren().stream()
                        .map(ArchivesRelationChildDto::getChild)
                        .anyMatch(archivesEntityDto -> archivesEntityDto.getId() == relationDto.getParent().getId())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // Any second relation whose parent is in no child list fails, even if that parent
                // is the same root entity already found. For example, relations A→[B] and C→[D]
                // give two such parents and throw.
                if (root[0] != null) {
                    log.error("父节点：{} 不在任何子节点中", relationDto.getParent());
                    throw new BusinessException("层级关系断连");
                }
                root[0] = relationDto.getParent();
            }
        });
        // Reached with no root when every parent also appears as a child, as in a cycle, or when
        // the list is empty.
        if (root[0] == null) {
            throw new BusinessException("关系数据中根节点错误");
        } else {
            return root[0];
        }
    }

    @Override
    public List<RelationDto> sort(long relationRootId, List<RelationDto> archivesRelationDtos) {
        // Throws NoSuchElementException if no relation has the given root as its parent;
        // checkRelations guards against that case.
        RelationDto root = archivesRelationDtos.stream()
                .filter(relationDto -> relationDto.getParent().getId() == relationRootId).findFirst().get();
        // Maps entity id to depth: the root is 0 and its direct children are 1.
        Map<Long, Integer> entityLevel = Maps.newHashMap();
        entityLevel.put(root.getParent().getId(), 0);
        root.getChildren().forEach(archivesRelationChildDto -> {
            entityLevel.put(archivesRelationChildDto.getChild().getId(), 1);
        });
        // Repeats passes until every relation's parent has a depth. Each pass gives the children
        // of already-leveled parents their parent's depth plus one. Depending on list order, a
        // single pass can go several levels deep.
        while (archivesRelationDtos.stream().filter(relationDto -> !entityLevel.containsKey(relationDto.getParent().getId())).findAny().isPresent()) {
            archivesRelationDtos
                    .forEach(relationDto -> {
                        if (entityLevel.containsKey(relationDto.getParent().getId())) {
                            // Example: root A with child B, and B with child C, gives A=0, B=1,
                            // C=2.
                            relationDto.getChildren().forEach(archivesRelationChildDto -> entityLevel.put(archivesRelationChildDto.getChild().getId(), entityLevel.get(relationDto.getParent().getId()) + 1));
                        }
                    });
        }

        // Relations are ordered by their parent's depth, so the relation for parent B (1) comes
        // before the one for C (2). Stream sorting is stable, so relations of equal depth keep
        // their input order.
        return archivesRelationDtos.stream()
                .sorted(Comparator.comparingInt(dto -> MapUtils.getIntValue(entityLevel, dto.getParent().getId())))
                .collect(Collectors.toList());
    }

    private String getOrder(List<Relation> archiveIndexList, Long parentId) {
        return archiveIndexList.stream()
                .filter(archiveIndex -> archiveIndex.getIndex().getEntityId().equals(parentId))
                .map(relation -> relation.getIndex().getImageOrder())
                .findFirst()
                .orElse(parentId.toString());
    }

    private ArchiveIndex getIndex(List<Relation> archiveIndexList, Long entityId) {
        return archiveIndexList.stream()
                .filter(archiveIndex -> archiveIndex.getIndex().getEntityId().equals(entityId))
                .map(Relation::getIndex)
                .findAny().get();
    }

    private void updateLRValueAtRight(List<Relation> archiveIndexList, ArchiveIndex index) {
        ArchiveIndex parent = getIndex(archiveIndexList, index.getParentEntityId());
        long right = parent.getRightValue();
        archiveIndexList.stream()
                .filter(archiveIndex -> archiveIndex.getIndex().getLeftValue() != null && archiveIndex.getIndex().getLeftValue() > right)
                .forEach(archiveIndex -> archiveIndex.getIndex().setLeftValue(archiveIndex.getIndex().getLeftValue() + 2));
        archiveIndexList.stream()
                .filter(archiveIndex -> archiveIndex.getIndex().getRightValue() != null && archiveIndex.getIndex().getRightValue() >= right)
                .forEach(archiveIndex -> archiveIndex.getIndex().setRightValue(archiveIndex.getIndex().getRightValue() + 2));
        index.setLeftValue(right);
        index.setRightValue(right + 1);
    }

    @Override
    public List<Tuple3<ArchiveIndex, MaterialSituation, UniteYesNo>> calculateSituation(List<Relation> relationList) {
        // Ordering by left value lists each node before its descendants, since a node's left value
        // is below those of the nodes inside its range.
        List<Relation> middleRelation = relationList.stream()
                .sorted(Comparator.comparingLong(r -> r.getIndex().getLeftValue()))
                .collect(Collectors.toList());
        return middleRelation.stream()
                .map(relation -> {
                    // The whole list is searched, not the sorted copy, so the subtree lookup does
                    // not depend on input order.
                    Tuple2<MaterialSituation, UniteYesNo> calculate = calculate(relationList, relation.getIndex().getLeftValue(), relation.getIndex().getRightValue());
                    return Tuple.of(relation.getIndex(), calculate._1, calculate._2);
                })
                .collect(Collectors.toList());
    }

    /**
     * A node's subtree is every relation whose range lies within [left, right], including the node
     * itself. For example, a node 1..6 with children 2..3 and 4..5 takes in all three records,
     * while a sibling 7..8 is left out.
     */
    private  Tuple2<MaterialSituation, UniteYesNo> calculate (List<Relation> relationList, long left, long right) {
        List<Relation> relations = relationList.stream().filter(relation ->
                relation.getIndex().getLeftValue() >= left && relation.getIndex().getRightValue() <= right)
                .collect(Collectors.toList());
        // Duplicate status strings collapse into one set entry, so the converter sees only which
        // distinct values occur in the subtree, not how many times each occurs.
        MaterialSituation materialSituation = SituationConverter.getMaterialSituation(
                relations
                        .stream()
                        .map(relation -> MapUtils.getString(relation.getEntity(), "material_status"))
                        .collect(Collectors.toSet()));
        // The sensitivity result is built the same way, from the distinct "sensitive_flag" values
        // of the same subtree records.
        UniteYesNo sensitiveSituation = SituationConverter.getSensitiveSituation(
                relations
                        .stream()
                        .map(relation -> MapUtils.getString(relation.getEntity(), "sensitive_flag"))
                        .collect(Collectors.toSet())
        );
        return Tuple.of(materialSituation, sensitiveSituation);
    }

}
