/*
 * Carries the ids of the appraisal applies that AppraisalApplyDeleteValidator loads and checks.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator.appraisal;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AppraisalDeletePayload {

  private List<Long> applyIds;
}
