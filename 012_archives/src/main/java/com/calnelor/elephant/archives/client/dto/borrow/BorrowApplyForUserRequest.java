/*
 * Borrow application made on behalf of a user. Validation requires the flow number, start and end
 * times, reason, content, company id and employee code. The application id, company and department
 * names, position and phone may be absent. NotBlank also rejects strings that hold only
 * whitespace.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates accessors, and equality that includes the BaseRequest fields. JsonProperty
 * gives the snake_case JSON keys, but reason, content and position have none, so their JSON keys
 * are the field names.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyForUserRequest extends BaseRequest {

    /**
     * 借阅申请单id
     */
    @JsonProperty("borrow_id")
    private Long borrowApplyId;

    /**
     * 借阅工作流程号
     */
    @JsonProperty("flow_no")
    @NotBlank(message = "借阅工作流号不能为空")
    private String flowNo;

    /**
     * 借阅开始时间
     */
    @NotNull(message = "借阅开始时间不能为空")
    @JsonProperty("apply_start_time")
    private Long applyStartTime;

    /**
     * 借阅结束时间
     */
    @NotNull(message = "借阅结束时间不能为空")
    @JsonProperty("apply_end_time")
    private Long applyEndTime;

    /**
     * 借阅原因
     */
    @NotBlank(message = "借阅原因不能为空")
    private String reason;

    /**
     * 借阅内容
     */
    @NotBlank(message = "借阅内容不能为空")
    private String content;

    /**
     * 所属公司
     */
    @NotNull(message = "所属公司不能为空")
    @JsonProperty("company_id")
    private Long companyId;

    /**
     * 所属公司名称
     */
    @JsonProperty("company_name")
    private String companyName;

    /**
     * 所属部门名称
     */
    @JsonProperty("department_name")
    private String departmentName;

    /**
     * 所属岗位
     */
    private String position;

    /**
     * 借阅人联系电话
     */
    @JsonProperty("borrow_phone")
    private String borrowPhone;

    /**
     * 申请人员工编号
     */
    @NotBlank(message = "员工编号不能为空")
    @JsonProperty("user_code")
    private String userCode;
}
