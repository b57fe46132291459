/*
 * Contract for the borrow-approval side of the application. It covers saving or submitting borrow
 * applications, taking approval callbacks and pending pushes as JSON, reminder jobs, user lookups,
 * and reading approval-node configuration. Every method except the three that save or submit
 * reports its outcome as a vavr Either, with error text on the left.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;

import io.vavr.control.Either;

import java.util.List;

/**
 * 借阅审批外联服务接口
 */
public interface BorrowApprovalFacade {

    /**
     * 借阅单信息保存或提交
     * @param borrowApplyRequestEntity 借阅申请单信息保存或提交请求实体
     * @return 提交结果
     */
    BaseApprovalContract saveOrSubmitBorrowApplyApproval(BorrowApplyRequestEntity borrowApplyRequestEntity);

    /**
     * 用户借阅单保存接口
     * @param borrowApplyRequestEntity 借阅请求实体
     * @return 保存结果
     */
    Long saveBorrowApplyForUser(BorrowApplyRequestEntity borrowApplyRequestEntity);

    /**
     * ali端用户保存接口
     * @param borrowApplyRequestEntity 借阅请求实体
     */
    Long saveBorrowApplyForAliUser(BorrowApplyRequestEntity borrowApplyRequestEntity);
    /**
     * 接收审批结果回调数据
     * @param callbackJson 回调数据
     * @return 保存结果
     */
    Either<String , Boolean> receiveApprovalCallback(JSONObject callbackJson);

    /**
     * 审批中心推送Bpming审批请求
     * @param pendingJson 请求
     * @return 保存结果
     */
    Either<String , Boolean> receivePendingApproval(JSONObject pendingJson);

    /**
     * Takes no input, so whatever it acts on must come from the implementation's own queries. The
     * result is Either, with the failure text on the left.
     */
    Either<String , Boolean> remindPendingApproval();

    /**
     * Takes no input, like the method above, and returns the same Either shape: a message on
     * failure, a Boolean otherwise.
     */
    Either<String , Boolean> remindPendingGrant();

    /**
     * 查询过期的借阅申请单
     */
    Either<String , Boolean> remindExpireBorrowApply();

    /**
     * 查询需要发送提醒消息的借阅申请单
     */
    Either<String , Boolean> remindOverdueBorrowApply(boolean messageEnable, boolean emailEnable);

    /**
     * 获取用户个人信息
     */
    Either<String , Object> getUserInfo(String userId);

    /**
     * Takes a code named ruleCode and a top group id, and returns the matching users as a list on
     * the right, or an error message on the left.
     */
    Either<String , List<UserDto>> getUserByRoleCode(String ruleCode, String topGroupId);

    /**
     * 获取审批节点配置
     * @return 审批节点配置结果
     */
    Either<String , Object> getProcessDefinitionApprovals(BaseApprovalContract baseApprovalContract);
}
