/*
 * Wraps one volume appraisal application together with the volumes being attached to it and the
 * relation records already linked to it, and turns them into records for the caller to persist.
 * Persistence is left to the caller: createRelation and handledRelationAppraisal build one record
 * per volume or relation and hand each to a Consumer. addVolumeSize only computes the new volume
 * total and does not change the application.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalRelationEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumePreAppraisalEntity;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephantarchives.dict.HandleStatus;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppraisalRelation {

    private static final Logger log = LoggerFactory.getLogger(AppraisalRelation.class);

    private VolumeAppraisalApply appraisalApply;

    private List<Volume> volumes;

    private List<VolumeAppraisalRelation> relations;

    public AppraisalRelation(VolumeAppraisalApply appraisalApply,
                             List<Volume> volumes,
                             List<VolumeAppraisalRelation> relations) {
        this.appraisalApply = appraisalApply;
        this.volumes = volumes;
        this.relations = relations;
    }

    /**
     * Adds the number of volumes held here to the application's stored volume count. For example,
     * a stored count of 5 plus 3 volumes gives 8.
     */
    public Integer addVolumeSize() {
        int incCount = volumes.size();
        int volumeCount = CommonTools.getInt(appraisalApply.getVolumeCount());
        return volumeCount + incCount;
    }

    public void createRelation(Consumer<VolumeAppraisalRelationEntity> repository) {

        // Each volume yields one pending relation, and the consumer is called once per volume in
        // list order. An empty list produces no records.
        volumes.forEach(v -> {
            VolumeAppraisalRelationEntity relation = new VolumeAppraisalRelationEntity();
            relation.setApplyId(appraisalApply.getId());
            // The application id and volume id are stored both in typed fields and in the ext map
            // under these keys.
            relation.getExt().put("volumeApplyAppraisalRelation.id", appraisalApply.getId());
            relation.setVolumeId(v.getId());
            relation.getExt().put("volumeAppraisalRelation.id", v.getId());
            // Captures the volume's warehouse at the time the relation is created.
            relation.setOriginWarehouseId(v.getWarehouseId());
            relation.setStatus(HandleStatus.PENDING.getCode());
            CommonTools.setCreateFromAuthorizedUser(relation);
            repository.accept(relation);
            log.info("保存鉴定申请ID:{} 分册:{} 建立关系", appraisalApply.getId(), v.getId());
        });
    }

    public void handledRelationAppraisal(VolumePreAppraisalEntity appraisalEntity, Consumer<VolumeAppraisalRelation> repository) {
        // The user is read once before the loop, so every relation updated in this call records
        // the same appraiser.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        relations.forEach(r -> {
            // A new object carrying only the id and the changed fields is built for each relation,
            // rather than changing r, so the consumer receives just the values to update.
            VolumeAppraisalRelation updateRelation = new VolumeAppraisalRelation();
            updateRelation.setId(r.getId());
            updateRelation.setStatus(HandleStatus.HANDLED.getCode());
            updateRelation.setType(appraisalEntity.getAppraisalType().getCode());
            updateRelation.setRenewYear(appraisalEntity.getRenewYear());
            updateRelation.setComment(appraisalEntity.getComment());
            updateRelation.setAppraisalUserId(authorizedUser.getId());
            updateRelation.setAppraisalUserName(authorizedUser.getUserName());
            // The time is taken inside the loop, so relations updated in one call can carry
            // slightly different appraisal times.
            updateRelation.setAppraisalTime(DateUtil.nowLocalDateTime());
            CommonTools.setUpdatedFromAuthorizedUser(updateRelation);
            repository.accept(updateRelation);
            // The logged application id comes from appraisalEntity, not from the relation.
            log.info("保存鉴定申请ID:{} 分册:{} 到已处理", appraisalEntity.getApplyId(), r.getVolumeId());
        });
    }

    public VolumeAppraisalApply getAppraisalApply() {
        return appraisalApply;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public List<VolumeAppraisalRelation> getRelations() {
        return relations;
    }
}
