/*
 * Approval adapter behind AbsApprovalService that drives the BPM engine. Submitting starts a
 * process instance under the current user's tenant. It returns a contract that carries the process
 * code, the instance id and the tenant id. Those values come back later in callbacks. There the
 * process code is resolved to an ApprovalBusinessEnum constant, which handles pending approvers
 * and final results. Result handling is wrapped in RedisService.idempotentExecute under a key
 * built from the business code and the instance id.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalResultContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.infrastructure.port.AbsApprovalService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.bpm.starter.service.BpmService;
import com.calnelor.ultraman.bpm.support.dto.req.DynamicUserDto;
import com.calnelor.ultraman.bpm.support.dto.rsp.ProcessInstanceRspDto;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApprovalBpmServiceImpl extends AbsApprovalService {
    private static final Logger log = LoggerFactory.getLogger(ApprovalBpmServiceImpl.class);

    @Autowired(required = false)
    private BpmService bpmService;

    @Autowired
    private RedisService redisService;

    @Override
    protected void beforeSubmitValidate(ApprovalStartContract progressContract) {
        // Guards the approver list before submission through ValidateUtils, with the message that
        // approvers must not be empty.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(progressContract.getApprovedUsers()), "审批人不能为空");
    }

    @Override
    protected BaseApprovalContract submit(ApprovalStartContract startContract) {
        // The tenant id and the starter's user id both come from UserInfoHolder's current user and
        // are sent to the engine as strings.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        Long tenantId = authorizedUser.getTenantId();
        // The batch number from the start contract identifies the returned contract and is also
        // passed to startProcess.
        BaseApprovalContract progressContract = new BaseApprovalContract(startContract.getProcessBatchNo());
        Map<String, DynamicUserDto.DynamicCandidate> candidateMap = Maps.newHashMap();
        DynamicUserDto dynamicUserDto = new DynamicUserDto();

        if (MapUtils.isNotEmpty(candidateMap)) {
            dynamicUserDto.setCandidateRoles(candidateMap);
        }
        // Arguments are passed in the engine's order: tenant id, process code, batch number,
        // candidate settings, starter id, then the contract's extension data.
        ProcessInstanceRspDto rspDto = bpmService.startProcess(CommonTools.getString(tenantId)
                , startContract.getProcessCode()
                , startContract.getProcessBatchNo()
                , dynamicUserDto
                , CommonTools.getString(authorizedUser.getId())
                , startContract.getExtendData());
        // The whole response is logged as JSON next to the batch number, which ties each batch to
        // the instance it started.
        log.info("Bpm发起审批请求 processCode:{} batchNo:{} tenantId:{} userId:{} 返回:{}"
                , startContract.getProcessCode()
                , startContract.getProcessBatchNo()
                , tenantId
                , authorizedUser.getId()
                , JsonUtils.toJsonString(rspDto));

        progressContract.setProcessCode(startContract.getProcessCode());
        // The callbacks below route pending-approver and result notices by the instance id
        // recorded here.
        progressContract.setProcessInstanceId(rspDto.getProcessInstanceId());
        progressContract.setTenantId(CommonTools.getString(tenantId));
        return progressContract;
    }

    @Override
    public Object queryProcessDefinitionNodes(BaseApprovalContract progressContract) {
        try {
            // Definitions are looked up under the fixed scope "global", not the caller's tenant,
            // keyed only by process code.
            return bpmService.queryProcessDefinitionApprovals("global", progressContract.getProcessCode());
        } catch (Exception e) {
            // Any failure is turned into ValidateUtils.throwMessage with the original message; the
            // null below is returned only if that call comes back without throwing.
            ValidateUtils.throwMessage(e.getMessage());
        }
        return null;
    }

    @Override
    public void receivePendingApprovalUser(BaseApprovalContract progressContract, ApprovalUser approvedUser) {
        // Maps the process code back to its business enum; an unknown code reaches checkNotNull
        // with a message that names the code.
        ApprovalBusinessEnum businessEnum = EnumUtil.fromCode(ApprovalBusinessEnum.class, progressContract.getProcessCode());
        ValidateUtils.checkNotNull(businessEnum, "无法找到流程代码:" + progressContract.getProcessCode());
        businessEnum.receivePendingApprovalUser(progressContract.getProcessInstanceId(), approvedUser.getAccountId());
    }

    @Override
    public void receiveApprovalResult(ApprovalResultContract result) {
        ApprovalBusinessEnum businessEnum = EnumUtil.fromCode(ApprovalBusinessEnum.class, result.getProcessCode());
        ValidateUtils.checkNotNull(businessEnum, "无法找到流程代码:" + result.getProcessCode());
        // The key is the enum code followed directly by the instance id, so code "B" and instance
        // "42" give "B42", one key per instance.
        String key = businessEnum.getCode() + result.getProcessInstanceId();
        // The key and a 3-minute window go to idempotentExecute together with the enum's result
        // handler, so repeated deliveries for one instance share that key.
        redisService.idempotentExecute(key, 3, TimeUnit.MINUTES, () -> businessEnum.receiveApprovalResult(result));
    }
}
