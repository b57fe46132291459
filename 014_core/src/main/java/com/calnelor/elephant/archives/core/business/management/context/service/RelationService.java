package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.facade.dto.RelationDto;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import io.vavr.Tuple3;

import java.util.List;

/**
 *Relation Service, This service is mainly used to handle the relation about voucher and it's sub archive.
 */
public interface RelationService {

  /**
   *receive accountVoucher relation, It will relieve the parameters and form a tree structure.
   * @param accountVoucher accountVoucher
   * @param archivesRelationDtos RelationDto list
   * @return The accountVoucher entity as root node followed by the archive
   * entities as children nodes, or 1+n
   */
  List<Relation> receiveAccountVoucherRelation(AccountVoucher accountVoucher,
                                 List<RelationDto> archivesRelationDtos);


  /**
   * calculate the remaining relation entity situation.
   * @param relationList The accountVoucher entity as root node followed by the archive entities
   *                     as children nodes, or 1+n
   * @return (ArchivesIndex,MaterialSituation,SensitiveSituation)
   */
  List<Tuple3<ArchiveIndex, MaterialSituation, UniteYesNo>> calculateSituation(
          List<Relation> relationList);

}
