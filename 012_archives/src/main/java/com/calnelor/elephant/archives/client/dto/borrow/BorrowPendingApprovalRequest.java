package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 借阅待审批请求
 **/
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class BorrowPendingApprovalRequest extends BaseRequest {

    /**
     * 工作流编号
     */
    @NotBlank(message = "工作流编号不能为空")
    private String processInstanceId;

    /**
     * 流程引擎流程编号
     */
    @NotBlank(message = "借阅审批流程代码不能为空")
    private String processCode;

    /**
     * 当前待审批人Id
     */
    @NotNull(message = "当前待审批人Id不能为空")
    private Long examinerId;

    /**
     * 备注
     */
    private String comment;
}
