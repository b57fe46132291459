/*
 * Checks a request to delete appraisal applies before the deletion runs. It loads the applies by
 * id for the current user's tenant and converts each row to a VolumeAppraisalApply. For each apply
 * it tests the approval status and the number of linked appraisal relations. It then hands the
 * converted applies to later steps through the shared context.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator.appraisal;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppraisalApplyDeleteValidator implements Validator<AppraisalDeletePayload, ValidatorResult> {

  @Autowired
  private VolumeAppraisalRepository volumeAppraisalRepository;

  @Override
  public int getOrder() {
    return 1;
  }

  @Override
  public ValidatorResult validate(ValidatorContext context, AppraisalDeletePayload entity) {
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    // Looks up every requested id at once and scopes the lookup to the caller's tenant, so ids
    // from another tenant yield no rows.
    List<Map<String, Object>> appraisalApplyMaps = volumeAppraisalRepository
        .findByApplyIds(entity.getApplyIds(), authorizedUser.getTenantId(), null);
    ValidateUtils.checkNotEmpty(appraisalApplyMaps, "未查到有效的申请单");
    List<VolumeAppraisalApply> appraisalApplies = Lists.newArrayList();
    // Each row is checked in repository order, and a check on one row runs before any later row is
    // converted.
    appraisalApplyMaps.forEach(appraisalApplyMap -> {
      VolumeAppraisalApply appraisalApply = VolumeAppraisalApply.fromOQSMap(appraisalApplyMap);
      ValidateUtils.checkArgument(!ExamineStatus.UN_CHECK.getCode().equals(appraisalApply.getApprovalStatus()),
          "只有待审批鉴定单允许删除");
      appraisalApplies.add(appraisalApply);
      // Counts relations for this apply alone, through a singleton list, so the message can name
      // this apply's business number and count. The loop issues one count query per apply.
      int relationCount = volumeAppraisalRepository
          .countAppraisalRelation(Collections.singletonList(appraisalApply.getId()));
      ValidateUtils.checkArgument(relationCount > 0,
          "当前工作流:" + appraisalApply.getBusinessNo() + "中共添加了" + relationCount + "份需要鉴定的档案，请全部移除后再删除");
    });
    // Later steps that share this context read the converted applies under "appraisalApplies".
    context.put("appraisalApplies", appraisalApplies);
    return ValidatorResult.DEFAULT;
  }
}
