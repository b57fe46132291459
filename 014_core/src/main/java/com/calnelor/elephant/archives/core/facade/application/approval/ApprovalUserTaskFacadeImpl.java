/*
 * Handles an approver's decision on a workflow to-do task, and looks up the business record behind
 * a process instance. On submit, the inputs are checked and the current user's tenant and id are
 * read. Then, under a lock keyed by the task id, the task is passed to BpmService, and the
 * business type's own post-submit hook runs after that. The detail lookup chooses a repository or
 * service from the business type. It fills the response only when a record is found for the flow
 * number.
 */
package com.calnelor.elephant.archives.core.facade.application.approval;

import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.checkArgument;
import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.checkNotNull;
import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.throwMessage;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.facade.dto.ApprovalDetailConditionResponse;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.bpm.starter.service.BpmService;
import com.calnelor.ultraman.bpm.support.enums.BpmApprovalCode;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 审批待办任务处理服务
 *
 */
@Service
public class ApprovalUserTaskFacadeImpl implements ApprovalUserTaskFacade {

    private static final Logger log =
        LoggerFactory.getLogger(ApprovalUserTaskFacadeImpl.class);

    /**
     * The injection is optional, so the context can start without a BpmService bean.
     */
    @Autowired(required = false)
    private BpmService bpmService;

    @Autowired
    private VolumeRepository volumeRepository;

    @Autowired
    private VolumeAppraisalRepository volumeAppraisalRepository;

    @Autowired
    private BorrowService borrowService;

    @Autowired
    private RedisService redisService;

    @Override
    public boolean submitApprovalResult(String taskInstanceId,
                                        String businessKey,
                                        String action,
                                        String comment) {

        // The blank-id test is handed to checkArgument as the failure condition, the same form
        // used for the other argument checks in this class.
        checkArgument(StringUtils.isBlank(taskInstanceId),"任务编号不能为空");

        // 验证审批意见是否有效
        BpmApprovalCode approvalCode = BpmApprovalCode.codeToEnum(action);
        // codeToEnum turns the raw action string into a BpmApprovalCode; the null check covers
        // action strings it does not map.
        checkNotNull(approvalCode,"审批意见错误");

        // A comment is demanded only for a DISAGREE result; other results accept a blank comment.
        if (approvalCode.equals(BpmApprovalCode.DISAGREE)) {
            checkArgument(StringUtils.isBlank(comment),"审批意见不能为空");
        }

        // 验证业务编号是否存在
        ApprovalBusinessEnum businessEnum = ApprovalBusinessEnum.fromWithBusinessKey(businessKey);
        checkNotNull(businessEnum,"业务编号无效");

        // The current user is read before the try block, but its tenant and id are dereferenced
        // inside it, so any failure there goes through the same log-and-rethrow path.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // The variables map is built outside the lambda because the lambda can only capture it,
        // not reassign it. It stays empty unless the borrow branch below fills it.
        Map<String, Object> variables = Maps.newHashMap();

        try {

            String tenantId = CommonTools.getString(authorizedUser.getTenantId());
            String userId = CommonTools.getString(authorizedUser.getId());

            // 以taskInstanceId为锁参数，防止并发
            redisService.lock(taskInstanceId, () -> {

                if (ApprovalBusinessEnum.BORROW_APPROVAL_PROCESS.equals(businessEnum)) {
                    // 将业务编号添加到工作流实例变量中key：borrowApply,
                    Map<String, Object> extendMap = Maps.newHashMap();
                    extendMap.put("processCode", businessEnum.getCode());
                    // Only borrow approvals pass a process variable: the entry "borrowApply" maps
                    // to a map holding "processCode", which is the business type's code.
                    variables.put("borrowApply", extendMap);
                }

                log.info("Bpm待办审批处理 flowNo:{} userId:{} action:{} comment:{}",
                        taskInstanceId,
                        userId,
                        approvalCode.getMsg(),
                        comment);

                // The BPM submission comes before afterSubmitted, so the business hook runs only
                // when the workflow call returned without throwing.
                bpmService.submitUserTask(tenantId, taskInstanceId,
                        approvalCode,
                        comment,
                        userId,
                        variables);

                // 审批后处理
                businessEnum.afterSubmitted(businessKey,approvalCode,comment);
            });

        } catch (Exception e) {
            // Every exception from the locked block is logged with its stack trace and then
            // re-raised through throwMessage using only its message text.
            log.error("Bpm待办审批处理",e);
            throwMessage(e.getMessage());
        }

        return true;
    }

    /**
     * Maps the business type of the key to a lookup by flow number. VOLUME_APPRAISAL reads the
     * appraisal repository, BORROW_APPROVAL_PROCESS reads BorrowService, and both filing types
     * read the volume repository.
     */
    @Override
    public ApprovalDetailConditionResponse getDetailCondition(String processInstanceId, String businessKey) {

        ApprovalBusinessEnum businessEnum = ApprovalBusinessEnum.fromWithBusinessKey(businessKey);

        Map<String,Object> valueMap;
        EntityEnum entityEnum;
        ApprovalDetailConditionResponse response = new ApprovalDetailConditionResponse();
        switch (businessEnum) {
            case VOLUME_APPRAISAL:
                valueMap = volumeAppraisalRepository.findOneByApprovalFlowNo(processInstanceId,null);
                entityEnum = EntityEnum.VOLUME_APPRAISAL_APPLY;
                break;

            case BORROW_APPROVAL_PROCESS:
                valueMap = borrowService.getBorrowApplyByFlowNo(processInstanceId,null);
                entityEnum = EntityEnum.BORROW_APPLY_INFO;
                break;

            // Filing and back-filing approvals both point to the volume itself, so they share one
            // lookup and one entity code.
            case FILING_APPROVAL_PROCESS:
            case BACK_FILING_APPROVAL_PROCESS:
                valueMap = volumeRepository.findOneVolumeByApprovalFlowNo(processInstanceId);
                entityEnum = EntityEnum.VOLUME;
                break;

            // Any other business type leaves both values null, and the response comes back empty.
            default:
                valueMap = null;
                entityEnum = null;
                break;

        }

        // Example: a borrow key whose record map holds id "15" gives processKey
        // "borrow_approval_process", the BORROW_APPLY_INFO entity code, and id 15. When no record
        // is found, all three stay unset.
        if (null != valueMap) {
            response.setProcessKey(businessEnum.name().toLowerCase());
            response.setEntityCode(entityEnum.getValue());
            response.setId(CommonTools.getLong(valueMap.get("id")));
        }

        return response;
    }
}
