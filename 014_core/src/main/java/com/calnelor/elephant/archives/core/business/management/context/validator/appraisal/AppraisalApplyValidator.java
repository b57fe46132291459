/*
 * Loads the appraisal apply named in an AppraisalRelationPayload and the organizations of the
 * current user. It scopes the apply lookup to the user's tenant and puts both results into the
 * context under "appraisalApply" and "currentOrgSet". AppraisalVolumesValidator reads both
 * entries. Its order value of 2 places it after this validator's 1.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator.appraisal;

import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppraisalApplyValidator implements Validator<AppraisalRelationPayload, ValidatorResult> {

  @Autowired
  private VolumeAppraisalRepository volumeAppraisalRepository;
  @Autowired
  private UserService userService;

  @Override
  public int getOrder() {
    return 1;
  }

  @Override
  public ValidatorResult validate(ValidatorContext context, AppraisalRelationPayload entity) {
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    // Uses the two-argument lookup, which passes no approval-status filter. The status is examined
    // later by AppraisalVolumesValidator.
    Map<String, Object> applyMap = volumeAppraisalRepository.findOneByApplyId(entity.getApplyId(),
        authorizedUser.getTenantId());
    ValidateUtils.checkNotEmpty(applyMap, "无效申请单");
    VolumeAppraisalApply appraisalApply = VolumeAppraisalApply.fromOQSMap(applyMap);

    // The organization set later limits which volumes AppraisalVolumesValidator may select. An
    // empty set is rejected here before that happens.
    Set<Org> currentOrgSet = userService.getUserOrg(authorizedUser.getTenantId(), authorizedUser.getId());
    ValidateUtils.checkNotEmpty(currentOrgSet, "当前用户所属组织无效");

    // Stores the converted VolumeAppraisalApply rather than the raw map, since
    // AppraisalVolumesValidator reads this key as that class.
    context.put("appraisalApply", appraisalApply);
    context.put("currentOrgSet", currentOrgSet);
    return ValidatorResult.DEFAULT;
  }
}
