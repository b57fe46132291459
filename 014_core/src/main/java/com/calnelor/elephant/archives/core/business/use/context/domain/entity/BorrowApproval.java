/*
 * Wraps a borrow-apply request and turns it into the records the borrow approval flow needs. When
 * the request carries an existing apply id, the constructor loads that application through
 * BorrowService and keeps it. If the request names no approvers, it refills them from the stored
 * approval process JSON, then fetches the Converter bean. buildBorrowApply converts the request
 * and picks the status from startProcess. buildStartContract, given that entity, returns null
 * unless startProcess is set; otherwise it builds the process-start contract. buildOperatorLog
 * builds an operate-log record for the current user.
 */
package com.calnelor.elephant.archives.core.business.use.context.domain.entity;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.CommonHelper;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *<pre>
 *  借阅审批
 *</pre>
 */
@Data
public class BorrowApproval {
    /**
     * Set only when the request carries an existing borrow apply id; stays null for a new
     * application.
     */
    private Long borrowId;
    private BorrowApplyRequestEntity approvalEntity;
    public BorrowApplyInfo getBorrowApplyInfo() {
        return borrowApplyInfo;
    }

    /**
     * Loaded from the stored application in the constructor; null when the request has no apply
     * id.
     */
    private BorrowApplyInfo borrowApplyInfo;
    private Converter converter;

    /**
     *<pre>
     *  从借阅申请详情构造实体
     *</pre>
     */
    public BorrowApproval(BorrowApplyRequestEntity approvalEntity) {
        ValidateUtils.checkArgument(
                approvalEntity.getApplyEndTime().compareTo(approvalEntity.getApplyStartTime()) <= 0,
                "借阅结束时间不能小于开始时间");
        // Only an edit or resubmission of a saved application takes this branch; a new request
        // goes straight to the converter lookup.
        if (null != approvalEntity.getBorrowApplyId()) {
            BorrowService borrowService = SpringContextUtils.getBean(BorrowService.class);
            Map<String, Object> borrowApply = borrowService.getBorrowApply(approvalEntity.getBorrowApplyId(), null);
            ValidateUtils.checkArgument(MapUtils.isEmpty(borrowApply), "借阅申请Id无效");
            this.borrowApplyInfo = BorrowApplyInfo.fromOQSMap(borrowApply);
            ValidateUtils.checkArgument(!ExamineStatus.UN_CHECK.getCode().equals(borrowApplyInfo.getApprovalStatus()),
                    "只有待审核申请单才能修改或发起审批");
            this.borrowId = approvalEntity.getBorrowApplyId();
            // Approvers given in the request take priority; the stored JSON list is used only when
            // the request list is empty and the stored text is non-blank. This mutates the
            // caller's request object, so the later build methods see the refilled list.
            if (CollectionUtils.isEmpty(approvalEntity.getApprovalUsers())
                    && StringUtils.isNotBlank(borrowApplyInfo.getApprovalProcessInfo())) {
                approvalEntity.setApprovalUsers(JsonUtils.parseArray(borrowApplyInfo.getApprovalProcessInfo(), ApprovalUser.class));

            }
        }
        // Fetched from the Spring context, so construction needs a running context and
        // buildBorrowApply depends on it.
        this.converter = SpringContextUtils.getBean(Converter.class);
        this.approvalEntity = approvalEntity;
        
    }

    /**
     *<pre>
     *  生成 借阅申请
     *</pre>
     */
    public BorrowApplyEntity buildBorrowApply() {
        BorrowApplyEntity borrowApplyEntity = converter.to(approvalEntity);
        borrowApplyEntity.setApprovalProcessInfos(approvalEntity.getApprovalUsers());
        // For example, startProcess true gives CHECKING and false gives UN_CHECK, matching the
        // null return of buildStartContract when no process is started.
        borrowApplyEntity.setApprovalStatus(approvalEntity.getStartProcess() ?
                        ExamineStatus.CHECKING.getCode() : ExamineStatus.UN_CHECK.getCode());
        return borrowApplyEntity;
    }

    /**
     *<pre>
     *  生成 流程开始契约
     *</pre>
     */
    public ApprovalStartContract buildStartContract(BorrowApplyEntity borrowApplyEntity,SystemConfig systemConfig) {
        // A null return means no approval flow is started, so callers must handle null.
        if (!approvalEntity.getStartProcess()) {
            return null;
        }
        //将人员信息填充到borrowApplyEntity中
        CommonHelper.addExaminerToExt(borrowApplyEntity.getExt(), approvalEntity.getApprovalUsers());

        ApprovalStartContract startContract = new ApprovalStartContract();
        // The config key is the enum constant's name lower-cased, e.g. BORROW_APPROVAL_PROCESS
        // becomes "borrow_approval_process".
        startContract.setProcessCode(systemConfig.getBpmProcessCode(
                ApprovalBusinessEnum.BORROW_APPROVAL_PROCESS.name().toLowerCase()
        ));
        startContract.setApprovedUsers(approvalEntity.getApprovalUsers());
        Map<String, Object> extendMap = Maps.newHashMap();
        extendMap.putAll(CommonTools.toUltraManMap(borrowApplyEntity));
        // A missing or unrecognised type value falls back to NORMAL.
        BorrowTypeEnum borrowTypeEnum = EnumUtil.fromValue(BorrowTypeEnum.class, CommonTools.getInteger(borrowApplyEntity.getType()), BorrowTypeEnum.NORMAL);
        // Put after putAll, so it replaces any type entry from the flattened entity with the
        // enum's name.
        extendMap.put("type", borrowTypeEnum.getName());
        extendMap.put("processCode", startContract.getProcessCode());
        startContract.putExtend("borrowApply", extendMap);

        return startContract;
    }

    /**
     *<pre>
     *  生成 操作日志记录
     *</pre>
     *
     */
    public ApprovalOperateLog buildOperatorLog(Long resourceId) {
        // The operator name on the log comes from the user held for the current request, not from
        // the application.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ApprovalOperateLog operateLogEntity = new ApprovalOperateLog();
        CommonTools.setCreateFromAuthorizedUser(operateLogEntity);
        operateLogEntity.setResourceId(resourceId);
        // Resource code and the type below tie the log to the borrow apply entity and the borrow
        // approval process.
        operateLogEntity.setResourceCode(EntityEnum.BORROW_APPLY_INFO.getValue());
        operateLogEntity.setRemark(approvalEntity.getReason());
        operateLogEntity.setOperator(authorizedUser.getUserName());

        operateLogEntity.setType(ApprovalBusinessEnum.BORROW_APPROVAL_PROCESS.getCode());
        return operateLogEntity;
    }
}
