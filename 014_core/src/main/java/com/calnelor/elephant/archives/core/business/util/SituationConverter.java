/*
 * Maps archive status dictionaries onto situation dictionaries, both for a single value and for a
 * set of codes gathered from several records. The to overloads choose a constant by switch, and
 * the toX string methods return that constant's code. The set-based methods return a single shared
 * value when the set holds one code, and otherwise a default or a mixed result.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.HasOrNot;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;

import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;

public final class SituationConverter {

  public static MaterialSituation to(MaterialStatus materialStatus) {
    // MaterialStatus _2 and _3 give MaterialSituation _2, while _1 and any other constant give _0.
    // A null argument throws NullPointerException at the switch.
    switch (materialStatus) {
      case _2:
      case _3:
        return MaterialSituation._2;
      case _1:
      default:
        return MaterialSituation._0;
    }
  }

  public static MaterialStatus to(CustodyFormType custodyFormType) {
    // CustodyFormType _2 and _3 give MaterialStatus _2; every other constant gives _1.
    switch (custodyFormType) {
      case _2:
      case _3:
        return MaterialStatus._2;
      default:
        return MaterialStatus._1;
    }
  }

  public static HasOrNot to(UniteYesNo uniteYesNo) {
    // Converts by code, so the result is whatever HasOrNot.fromCode returns for the UniteYesNo
    // code.
    return HasOrNot.fromCode(uniteYesNo.getCode());
  }

  public static BorrowSituation to(BorrowStatus borrowStatus) {
    switch (borrowStatus) {
      case _1:
        return BorrowSituation.ALL;
      default:
        return BorrowSituation.NOT;
    }
  }


  public static BorrowSituation toBorrowSituation(Set<String> borrowSituations) {
    // Counts are compared with the set size. A set of only the ALL code gives ALL, only the NOT
    // code gives NOT, and both codes give PART. An empty set passes the first test (0 == 0) and
    // returns ALL.
    int allCount = borrowSituations.size();
    long allBorrowedCount = borrowSituations.stream()
            .filter(borrowSituation -> BorrowSituation.ALL.getCode().equals(borrowSituation))
            .count();
    long notBorrowCount = borrowSituations.stream()
            .filter(borrowSituation -> BorrowSituation.NOT.getCode().equals(borrowSituation))
            .count();
    if (allBorrowedCount == allCount) {
      return BorrowSituation.ALL;
    } else if (notBorrowCount == allCount) {
      return BorrowSituation.NOT;
    }
    return BorrowSituation.PART;
  }

  public static String toHasOrNot(UniteYesNo uniteYesNo) {
    return to(uniteYesNo).getCode();
  }

  public static String toSituation(MaterialStatus materialStatus) {
    return to(materialStatus).getCode();
  }

  public static String toSituation(BorrowStatus borrowStatus) {
    return to(borrowStatus).getCode();
  }

  public static String toMaterialStatus(CustodyFormType custodyFormType) {
    return to(custodyFormType).getCode();
  }

  public static MaterialSituation toMaterialSituation(Set<String> materialSituations) {
    // Defaults to _1 unless the set holds exactly one code, which is then resolved by fromCode; an
    // empty set or a two-code set both give _1.
    MaterialSituation materialSituation = MaterialSituation._1;
    if (materialSituations.size() == 1) {
      materialSituation = MaterialSituation
              .fromCode(IteratorUtils.get(materialSituations.iterator(), 0));
    }
    return materialSituation;
  }

  public static HasOrNot toSensitiveSituation(Set<String> sensitiveSituations) {
    // Same rule as toMaterialSituation: exactly one code is resolved through HasOrNot.fromCode,
    // anything else gives _1.
    HasOrNot sensitiveSituation = HasOrNot._1;
    if (sensitiveSituations.size() == 1) {
      sensitiveSituation = HasOrNot
              .fromCode(IteratorUtils.get(sensitiveSituations.iterator(), 0));
    }
    return sensitiveSituation;
  }

  public static MaterialSituation getMaterialSituation(Set<String> materialStatus) {
    MaterialSituation materialSituation = MaterialSituation._0;
    // With one code, only the MaterialStatus _1 code gives _0 and any other single code gives _2.
    // With zero or several codes, _1 together with _2 or _3 gives _1. Otherwise _2 is chosen when
    // the set lacks _1 but has _2, or when it has _3. Anything else, including an empty set, stays
    // _0.
    if (materialStatus.size() == 1) {
      if (materialStatus.contains(MaterialStatus._1.getCode())) {
        materialSituation = MaterialSituation._0;
      } else {
        materialSituation = MaterialSituation._2;
      }
    } else {
      if (materialStatus.contains(MaterialStatus._1.getCode()) && (materialStatus
              .contains(MaterialStatus._2.getCode()) || materialStatus
              .contains(MaterialStatus._3.getCode()))) {
        materialSituation = MaterialSituation._1;
      } else if (!materialStatus.contains(MaterialStatus._1.getCode()) && materialStatus
              .contains(MaterialStatus._2.getCode()) || materialStatus
              .contains(MaterialStatus._3.getCode())) {
        materialSituation = MaterialSituation._2;
      }
    }
    return materialSituation;
  }

  public static UniteYesNo getSensitiveSituation(Set<String> sensitiveFlag) {
    UniteYesNo sensitiveSituation = UniteYesNo._0;
    // A single _1 code gives _1 and any other single code gives _0. Zero or several codes, the
    // empty set included, give _1.
    if (sensitiveFlag.size() == 1) {
      if (sensitiveFlag.contains(UniteYesNo._1.getCode())) {
        sensitiveSituation = UniteYesNo._1;
      } else {
        sensitiveSituation = UniteYesNo._0;
      }
    } else {
      sensitiveSituation = UniteYesNo._1;
    }
    return sensitiveSituation;
  }

  /**
   * Throwing instead of an empty body also stops instantiation through reflection.
   */
  private SituationConverter() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
