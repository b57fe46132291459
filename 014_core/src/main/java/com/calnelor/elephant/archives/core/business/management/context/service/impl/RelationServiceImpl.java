/*
 * Turns a voucher and its parent-to-children relation DTOs into a flat list of Relation entries
 * whose ArchiveIndex nodes carry nested set left and right values. It then derives a material and
 * sensitive situation for each inner node from its subtree. receiveAccountVoucherRelation
 * validates the DTOs with checkRelations, then orders them by parent depth with sort. That order
 * means every parent's index exists before updateLRValueAtRight inserts its children.
 * calculateSituation reads each subtree as the entries whose left and right lie inside a node's
 * range.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationService;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationChildDto;
import com.calnelor.elephant.archives.core.facade.dto.RelationDto;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Tuple3;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * Relation Service, This service is mainly used to handle the relation about voucher and it's sub archive.
 */
@Slf4j
@Service
public class RelationServiceImpl implements RelationService {

  /**
   * Checks that every non-root parent is a child of some relation and that exactly
   * one relation has the voucher as parent.
   * @param accountVoucher AccountVoucher
   * @param archivesRelationDtos List
   */
  private void checkRelations(AccountVoucher accountVoucher,
                              List<RelationDto> archivesRelationDtos) {
    // Every relation whose parent is not the voucher must be the child of some relation, otherwise
    // BusinessException is thrown for a detached branch.
    archivesRelationDtos.stream().filter(dto -> dto.getParent().getId() != accountVoucher.getId())
            .forEach(relationDto -> {
              boolean contains = false;
              for (RelationDto relationDto1 : archivesRelationDtos) {
                if (relationDto1.getChildren().stream().map(ArchivesRelationChildDto::getChild)
                        .anyMatch(archivesEntityDto -> archivesEntityDto.getId() == relationDto
                                .getParent().getId())) {
                  contains = true;
                  break;
                }
              }
              if (!contains) {
                log.error("父节点：{} 不在任何子节点中", relationDto.getParent());
                throw new BusinessException("层级关系断连");
              }
            });
    // Zero or several relations starting at the voucher throw, which also lets sort find its root.
    List<RelationDto> roots = archivesRelationDtos.stream().filter(
            relationDto -> relationDto.getParent().getId() == accountVoucher.getId()
    ).collect(Collectors.toList());
    if (roots.size() != 1) {
      throw new BusinessException("关系数据中根节点错误");
    }
  }

  /**
   * Orders the relations by the tree depth of their parent node.
   * @param accountVoucher AccountVoucher
   * @param archivesRelationDtos List
   * @return archivesRelationDtos List
   */
  private List<RelationDto> sort(AccountVoucher accountVoucher,
                                 List<RelationDto> archivesRelationDtos) {
    // checkRelations has already ensured one root exists, so get does not fail here.
    RelationDto root = archivesRelationDtos.stream()
            .filter(relationDto -> relationDto.getParent().getId() == accountVoucher.getId())
            .findFirst().get();
    // Depth per entity id: the voucher is 0 and the root's children 1.
    Map<Long, Integer> entityLevel = Maps.newHashMap();
    entityLevel.put(root.getParent().getId(), 0);
    root.getChildren().forEach(archivesRelationChildDto ->
            entityLevel.put(archivesRelationChildDto.getChild().getId(), 1));
    // Each pass gives the children of every parent with a known depth that depth plus one, until
    // every relation's parent has a depth.
    while (archivesRelationDtos.stream()
            .filter(relationDto -> !entityLevel.containsKey(relationDto.getParent().getId()))
            .findAny().isPresent()) {
      int knownEntities = entityLevel.size();
      archivesRelationDtos.forEach(relationDto -> {
        if (entityLevel.containsKey(relationDto.getParent().getId())) {
          relationDto.getChildren().forEach(
                  archivesRelationChildDto -> entityLevel.put(
                          archivesRelationChildDto.getChild().getId(),
                          entityLevel.get(relationDto.getParent().getId()) + 1)
          );
        }
      });
      // A pass that adds no entity means some parents are unreachable from the voucher, such as
      // two relations pointing only at each other. The loop could then never end, so it throws.
      if (entityLevel.size() == knownEntities) {
        throw new BusinessException("层级关系断连");
      }
    }
    // The sort is stable, so equal depths keep input order. Example: relations (A to C) and (V to
    // A,B) give V0, A1, B1, C2 and the order (V to A,B), (A to C), so A is indexed before C needs
    // it.
    return archivesRelationDtos.stream()
            .sorted(Comparator.comparingInt(dto ->
                    MapUtils.getIntValue(entityLevel, dto.getParent().getId())))
            .collect(Collectors.toList());
  }

  @Override
  public List<Relation> receiveAccountVoucherRelation(AccountVoucher accountVoucher,
                                                      List<RelationDto> archivesRelationDtos) {
    checkRelations(accountVoucher, archivesRelationDtos);
    List<RelationDto> sortedRelations = sort(accountVoucher, archivesRelationDtos);

    // The voucher is the root node: its parent fields point at itself, which calculateSituation
    // uses to exclude it, and left 1, right 2 start the numbering.
    ArchiveIndex voucher = new ArchiveIndex();
    voucher.setBusinessType(BusinessType._1.getCode());
    voucher.setOrgId(accountVoucher.getOrgId());
    voucher.setVoucherId(accountVoucher.getId());
    voucher.setEntityId(accountVoucher.getId());
    voucher.setEntityType(ArchivesTypeEnum.VOUCHER.getValue().toString());
    voucher.setParentEntityId(accountVoucher.getId());
    voucher.setParentEntityType(ArchivesTypeEnum.VOUCHER.getValue().toString());
    voucher.setImageOrder(accountVoucher.getId().toString());
    voucher.setLeftValue(1L);
    voucher.setRightValue(2L);
    List<Relation> archiveIndexList = Lists.newArrayList(
            new Relation(voucher, UniteYesNo.fromCode(accountVoucher.getSensitiveFlag())));

    sortedRelations.forEach(relationDto -> {
      relationDto.getChildren().forEach(child -> {
        ArchiveIndex index = new ArchiveIndex();
        index.setBusinessType(BusinessType._1.getCode());

        index.setOrgId(accountVoucher.getOrgId());
        index.setVoucherId(accountVoucher.getId());

        index.setEntityId(child.getChild().getId());
        index.setEntityType(ArchivesTypeEnum.fromEntityType(
                child.getChild().getEntityEnum()).getValue().toString());
        index.setMaterialStatus(child.getMaterialStatus());

        index.setParentEntityId(relationDto.getParent().getId());
        index.setParentEntityType(ArchivesTypeEnum.fromEntityType(
                relationDto.getParent().getEntityEnum()).getValue().toString());
        // Image order is the parent's image order plus this entity id, a dash-separated id path
        // such as V-A-C. A parent not yet in the list falls back to the bare parent id.
        index.setImageOrder(getOrder(archiveIndexList, relationDto.getParent().getId())
                + "-" + index.getEntityId());

        // Runs before toOQSMap copies the index, so the copy is taken after left and right are
        // set.
        updateLRValueAtRight(archiveIndexList, index);
        // Child properties are merged over the index fields, replacing shared keys. The stored
        // entry is rebuilt from this map rather than being index itself.
        Map<String, Object> toOQSMap = index.toOQSMap();
        toOQSMap.putAll(child.getChild().getProperties());
        archiveIndexList.add(new Relation(ArchiveIndex.fromOQSMap(toOQSMap),
                child.getChild().getSensitiveFlag()));
      });
    });
    return archiveIndexList;
  }

  /**
   * Image order of the given parent, or the parent id when the parent is not in the list.
   * @param archiveIndexList List
   * @param parentId parentId
   * @return ImageOrder
   */
  private String getOrder(List<Relation> archiveIndexList, Long parentId) {
    // The first entry with that entity id wins.
    return archiveIndexList.stream().filter(
            archiveIndex -> archiveIndex.getIndex().getEntityId().equals(parentId))
            .map(relation -> relation.getIndex().getImageOrder())
            .findFirst().orElse(parentId.toString());
  }

  /**
   * Finds the index with the given entity id.
   * @param archiveIndexList List
   * @param entityId entityId
   * @return index
   */
  private ArchiveIndex getIndex(List<Relation> archiveIndexList, Long entityId) {
    // Throws NoSuchElementException if the parent is not yet listed, which the depth ordering from
    // sort prevents.
    return archiveIndexList.stream()
            .filter(archiveIndex -> archiveIndex.getIndex().getEntityId().equals(entityId))
            .map(Relation::getIndex)
            .findAny().get();
  }

  /**
   * Inserts the index as the right-most child of its parent in the nested set numbering,
   * shifting the left and right values of the following nodes.
   * @param archiveIndexList List
   * @param index index
   */
  private void updateLRValueAtRight(List<Relation> archiveIndexList, ArchiveIndex index) {
    ArchiveIndex parent = getIndex(archiveIndexList, index.getParentEntityId());
    // Example: from V(1,2), adding A gives V(1,4), A(2,3). Adding B gives V(1,6), B(4,5). Adding C
    // under A (right 3) moves B to (6,7), A to (2,5) and V to (1,8), and places C at (3,4).
    long right = parent.getRightValue();
    // Nodes starting after the parent's right edge lie wholly to its right and shift by two to
    // make room.
    archiveIndexList
            .stream()
            .filter(archiveIndex -> archiveIndex.getIndex().getLeftValue() !=null
                    && archiveIndex.getIndex().getLeftValue() > right)
            .forEach(archiveIndex -> archiveIndex.getIndex()
                    .setLeftValue(archiveIndex.getIndex().getLeftValue()+2L));

    // Right values at or past the old edge, the parent's and its ancestors' included, grow by two
    // to enclose the new node.
    archiveIndexList
            .stream()
            .filter(archiveIndex -> archiveIndex.getIndex().getRightValue()!=null &&
                    archiveIndex.getIndex().getRightValue() >= right)
            .forEach(archiveIndex -> archiveIndex.getIndex()
                    .setRightValue(archiveIndex.getIndex().getRightValue()+2L));
    // The new leaf takes the two freed slots and becomes the parent's last child.
    index.setLeftValue(right);
    index.setRightValue(right + 1);
  }

  @Override
  public List<Tuple3<ArchiveIndex, MaterialSituation, UniteYesNo>> calculateSituation(
          List<Relation> relationList) {
    // A right minus left above 1 means at least one descendant. The self-parented root is dropped,
    // and the rest are sorted by left value, i.e. pre-order. From V(1,8), A(2,5), C(3,4), B(6,7)
    // only A remains.
    List<Relation> middleRelation = relationList
            .stream().filter(relation -> relation.getIndex().getRightValue()
                    - relation.getIndex().getLeftValue() > 1)
            .filter(relation -> !relation.getIndex().getEntityId()
                    .equals(relation.getIndex().getParentEntityId()))
            .sorted(Comparator.comparingLong(r -> r.getIndex().getLeftValue()))
            .collect(Collectors.toList());
    // Each kept node is reported with the situation of its whole subtree, itself included.
    return middleRelation.stream().map(relation -> {
      Tuple2<MaterialSituation, UniteYesNo> calculate = calculate(relationList,
              relation.getIndex().getLeftValue(),
              relation.getIndex().getRightValue()
      );
      return Tuple.of(relation.getIndex(), calculate._1, calculate._2);
    }).collect(Collectors.toList());
  }


  /**
   * Material and sensitive situation of all nodes within the [left, right] range.
   * @param relationList List
   * @param left left
   * @param right right
   * @return (MaterialSituation, UniteYesNo)
   */
  private Tuple2<MaterialSituation, UniteYesNo> calculate(List<Relation> relationList,
                                                          long left, long right) {
    // Containment in [left, right] selects the node and all its descendants.
    List<Relation> relations =
            relationList.stream()
                    .filter(relation -> relation.getIndex().getLeftValue() >= left
                            && relation.getIndex().getRightValue() <= right)
                    .collect(Collectors.toList());

    // Only distinct material statuses are passed, so how many nodes share one does not matter.
    MaterialSituation materialSituation = SituationConverter.getMaterialSituation(
            relations.stream()
                    .map(relation -> relation.getIndex().getMaterialStatus())
                    .collect(Collectors.toSet())
    );

    // A node with a null sensitive flag throws NullPointerException here.
    UniteYesNo sensitiveSituation = SituationConverter.getSensitiveSituation(
            relations.stream()
                    .map(relation -> relation.getSensitiveFlag().getCode())
                    .collect(Collectors.toSet())
    );
    return Tuple.of(materialSituation, sensitiveSituation);
  }

}
