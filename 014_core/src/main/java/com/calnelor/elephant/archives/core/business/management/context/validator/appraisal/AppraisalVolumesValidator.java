/*
 * Selects which of the requested volumes an apply may link or unlink. It relies on
 * "appraisalApply" and "currentOrgSet" already being in the context. The check flag picks a
 * storage status filter for the volume lookup. Existing relations then decide which of the found
 * volumes are kept.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator.appraisal;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;
import com.calnelor.tenant.security.core.domain.Org;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppraisalVolumesValidator implements Validator<AppraisalRelationPayload, ValidatorResult> {

  @Autowired
  private VolumeAppraisalRepository volumeAppraisalRepository;
  @Autowired
  private VolumeRepository volumeRepository;

  @Override
  public int getOrder() {
    return 2;
  }

  @Override
  public ValidatorResult validate(ValidatorContext context, AppraisalRelationPayload entity) {
    VolumeAppraisalApply appraisalApply = context.get("appraisalApply", VolumeAppraisalApply.class);
    ValidateUtils.checkArgument(!ExamineStatus.UN_CHECK.getCode().equals(appraisalApply.getApprovalStatus()),
        "审批中或审批通过的鉴定单不能再次操作");

    // The raw Set class makes this an unchecked read. The entry must hold Org elements, or the
    // mapping below fails at runtime.
    Set<Org> currentOrgSet = context.get("currentOrgSet", Set.class);
    boolean deleteFlag = entity.getCheckFlag() == AppraisalRelationPayload.DELETE_FLAG;
    VolumeStorageStatus storageStatus = null;
    if (!deleteFlag) {
      // For example, checkFlag 2 filters on _1, checkFlag 1 filters on _2, and checkFlag 3 leaves
      // storageStatus null for the lookup.
      storageStatus = entity.getCheckFlag() == AppraisalRelationPayload.PRE_FLAG ? VolumeStorageStatus._1
          : VolumeStorageStatus._2;
    }
    // Volumes are limited to the requested ids and the user's organization ids, so volumes outside
    // those organizations are not returned.
    List<Map<String, Object>> volumeList = volumeRepository
        .findAppraisalVolumeByIds(entity.getVolumeIds(),
            currentOrgSet.stream().map(Org::getOrgId).collect(Collectors.toSet()),
            storageStatus);
    ValidateUtils.checkNotEmpty(volumeList, "无效的档案编号" + entity.getVolumeIds());

    List<VolumeAppraisalRelation> relations = volumeAppraisalRepository
        .findAppraisalRelation(entity.getApplyId(), entity.getVolumeIds());
    // A null or empty relation result becomes an empty set. In delete mode that keeps no volume,
    // and in any other mode it keeps every found volume.
    Set<Long> exitVolumeIds =
        CollectionUtils.isNotEmpty(relations) ? relations.stream()
            .map(VolumeAppraisalRelation::getVolumeId).collect(Collectors.toSet())
            : Sets.newHashSet();

    // For example, with volumeIds [5, 6] and a relation only for 5, delete mode keeps 5 and the
    // other modes keep 6.
    List<Volume> volumes = Lists.newArrayList();
    volumeList.forEach(volumeMap -> {
      Volume volume = Volume.fromOQSMap(volumeMap);
      // deleting keeps volumes already linked to the apply, otherwise only those not linked yet
      if (deleteFlag == exitVolumeIds.contains(volume.getId())) {
        volumes.add(volume);
      }
    });

    context.put("volumes", volumes);
    // The relations are stored as the repository returned them, possibly empty, not the filtered
    // set of ids.
    context.put("relations", relations);
    return ValidatorResult.DEFAULT;
  }
}
