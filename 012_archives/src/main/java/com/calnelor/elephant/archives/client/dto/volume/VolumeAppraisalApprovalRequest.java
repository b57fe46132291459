package com.calnelor.elephant.archives.client.dto.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalUser;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *Description:类VolumeAppraisalApprovalRequest
 */

@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalApprovalRequest extends BaseRequest{

    /**
     * 申请单编号
     */
    @NotNull(message = "申请单编号不能为空")
    @JsonProperty("apply_id")
    private Long applyId;

    /**
     * 审批人
     */
    @NotEmpty(message = "审批人不能为空")
    @JsonProperty("examine_users")
    private List<BorrowApplyApprovalUser> examineUsers;
}
