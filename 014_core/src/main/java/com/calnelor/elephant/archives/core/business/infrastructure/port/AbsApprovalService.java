/*
 * Base for approval-workflow clients. submitWithConfig is the public entry: it requires a
 * logged-in user, stamps a batch number from the enum matched by process code, and then either
 * passes the contract to the subclass's submit or, when the tenant has no system config, flags it
 * as mock and returns it. Subclasses implement submit and the callbacks for process nodes, pending
 * approvers and results, and may override beforeSubmitValidate.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalResultContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsApprovalService {

    /**
     * Callers go through this method rather than submit. The batch number is set before the config
     * check, so both the mock and the real path return a contract that carries it.
     */
    public BaseApprovalContract submitWithConfig(ApprovalStartContract startContract) {
        // Later lines read the tenant id from UserInfoHolder.get() twice, so this login check has
        // to come first.
        ValidateUtils.checkNotNull(UserInfoHolder.get(), "调用审批服务必须先登录");
        ApprovalBusinessEnum businessEnum = EnumUtil.fromCode(ApprovalBusinessEnum.class,
                startContract.getProcessCode());
        startContract.setProcessBatchNo(businessEnum.genUUID());
        // Only a null config counts as missing. With a config, the contract is validated and sent
        // through the subclass submit. Without one, it is flagged as mock and returned with no
        // remote call.
        if (Optional.ofNullable(getSystemConfig(UserInfoHolder.get().getTenantId())).isPresent()) {
            startContract.setMock(false);
            beforeValidate(startContract);
            return this.submit(startContract);
        } else {
            startContract.setMock(true);
            return startContract;
        }
    }

    /**
     * Runs the process-code check and then the subclass hook. This method is called only from the
     * non-mock branch, so from this class overrides of beforeSubmitValidate are reached only
     * there.
     */
    private void beforeValidate(ApprovalStartContract progressContract) {
        ValidateUtils.checkArgument(StringUtils.isBlank(progressContract.getProcessCode()),
                "租户" + UserInfoHolder.get().getTenantId() + "缺失流程代码配置");
        this.beforeSubmitValidate(progressContract);
    }

    /**
     * 提交流程前处理
     * @param progressContract
     */
    protected void beforeSubmitValidate(ApprovalStartContract progressContract) {
    }

    /**
     * Fetches the SystemFacade bean from the Spring context on every call; its possibly null
     * result decides the branch in submitWithConfig.
     */
    private SystemConfig getSystemConfig(long tenantId) {
        SystemFacade systemFacade = SpringContextUtils.getBean(SystemFacade.class);
        return systemFacade.findOneSysConfig(tenantId);
    }

    /**
     * 审批业务客户端提交调用流程
     * @param startContract
     * @return
     */
    protected abstract BaseApprovalContract submit(ApprovalStartContract startContract);


    /**
     * 查询流程定义的节点信息
     * @param startContract
     * @return
     */
    public abstract Object queryProcessDefinitionNodes(BaseApprovalContract startContract);

    /**
     * 接收审批人员
     *
     * @param approvalViewContract
     */
    public abstract void receivePendingApprovalUser(BaseApprovalContract approvalViewContract,
                                                    ApprovalUser approvalUser);

    /**
     * 接收审批结果
     *
     * @param approvalResultContract
     */
    public abstract void receiveApprovalResult(ApprovalResultContract approvalResultContract);


}
