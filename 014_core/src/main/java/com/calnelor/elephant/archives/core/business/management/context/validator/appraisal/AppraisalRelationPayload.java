/*
 * Carries an apply id, volume ids and a flag choosing the mode of AppraisalVolumesValidator.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator.appraisal;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AppraisalRelationPayload {

  public static final int CREATE_FLAG = 1;

  public static final int PRE_FLAG = 2;

  public static final int DELETE_FLAG = 3;


  private Long applyId;

  private List<Long> volumeIds;


  /**
   * A value other than PRE_FLAG or DELETE_FLAG is handled the same way as CREATE_FLAG.
   */
  private int checkFlag;

}
