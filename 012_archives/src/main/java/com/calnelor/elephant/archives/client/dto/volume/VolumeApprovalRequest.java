package com.calnelor.elephant.archives.client.dto.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalUser;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *Description:类VolumeApprovalRequest
 */

@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeApprovalRequest extends BaseRequest {
    /**
     * 非凭证类的档案编号
     */
    @NotNull(message = "非凭证类档案编号不能为空")
    @JsonProperty("volume_ids")
    private List<Long> volumeIds;
    /**
     * 目录编号
     */
    @JsonProperty("directory_id")
    private Long directoryId;
    /**
     * 审批人
     */
    @JsonProperty("examine_users")
    private List<BorrowApplyApprovalUser> examineUsers;
    /**
     * 申请原因
     */
    private String reason;

}
