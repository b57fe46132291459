/*
 * Request carrying a workflow number and a list of volume numbers; bean validation rejects it when
 * the workflow number is blank or the list is null or empty, and equality also compares
 * BaseRequest fields.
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
public class TransferAddDto extends BaseRequest {
    @NotBlank(message = "流程号不能为空")
    private String workflowNo;

    @NotEmpty(message = "分册号不能为空")
    private List<String> volumeNos;
}
