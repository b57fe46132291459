/*
 * Checks an appraisal apply before it is submitted for approval. The apply is looked up within the
 * caller's tenant, filtered to the UN_CHECK examine status. The validator then loads all relations
 * linked to the apply and tests whether any is still PENDING. The raw apply map and the relation
 * list are handed on through the context.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator.appraisal;

import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalApplyEntity;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.HandleStatus;
import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppraisalApprovalValidator implements Validator<VolumeAppraisalApplyEntity, ValidatorResult> {

  @Autowired
  private VolumeAppraisalRepository volumeAppraisalRepository;

  @Override
  public int getOrder() {
    return 1;
  }

  @Override
  public ValidatorResult validate(ValidatorContext context, VolumeAppraisalApplyEntity entity) {
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    // The status argument narrows the lookup, so an apply in any other status yields no row and
    // fails the empty check.
    Map<String, Object> appraisalApply = volumeAppraisalRepository
        .findOneByApplyId(entity.getId(), authorizedUser.getTenantId(), ExamineStatus.UN_CHECK);
    ValidateUtils.checkNotEmpty(appraisalApply, "未找到待审批的申请单:" + entity.getId());

    List<VolumeAppraisalRelation> appraisalRelations = volumeAppraisalRepository
        .findAppraisalRelation(Collections.singletonList(entity.getId()));
    // anyMatch returns false for an empty relation list, so an apply with no linked volumes gives
    // the same result as one whose relations are all handled.
    boolean hasPending = appraisalRelations.stream()
        .anyMatch(relation -> HandleStatus.PENDING.getCode().equals(relation.getStatus()));
    ValidateUtils.checkArgument(hasPending, "该工作流有未鉴定的档案，请全部鉴定完毕再提交审批");

    // Under the same key, AppraisalApplyValidator stores a VolumeAppraisalApply, while this
    // validator stores the unconverted map. A reader must know which validator filled the context.
    context.put("appraisalApply", appraisalApply);
    context.put("appraisalRelations", appraisalRelations);
    return ValidatorResult.DEFAULT;
  }
}
