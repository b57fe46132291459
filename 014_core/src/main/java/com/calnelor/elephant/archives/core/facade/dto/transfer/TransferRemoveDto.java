/*
 * Request carrying a workflow number and operation ids; validation requires a non-blank workflow
 * number and a non-empty id list, and equality also compares BaseRequest fields.
 */
package com.calnelor.elephant.archives.core.facade.dto.transfer;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "转移操作信息List")
public class TransferRemoveDto extends BaseRequest {
    @NotBlank(message = "流程号不能为空")
    private String workflowNo;

    @NotEmpty(message = "操作id不能为空")
    private List<Long> ids;
}
