/*
 * Request carrying a remark, an id and a workflow number, with constraints assigned to the nested
 * Delete, Create and Update group interfaces so that each validation call picks which checks
 * apply.
 */
package com.calnelor.elephant.archives.core.facade.dto.transfer;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.Length;

@Data
@ApiModel(description = "流程信息")
public class TransferFlowDto extends BaseRequest {
    @ApiModelProperty(value = "备注")
    @NotBlank(message = "备注不能为空")
    @Length(max = 200, message = "备注长度不能超过200", groups = {Update.class, Create.class})
    private String remark;
    /**
     * The id is required only when validating with Update or Delete.
     */
    @ApiModelProperty(value = "id")
    @NotNull(message = "id不能为空", groups = {Update.class, Delete.class})
    private Long id;

    @ApiModelProperty(value = "流程编号", hidden = false)
    private String workflowNo;

    // Validation groups
    public interface Delete {

    }

    public interface Create {

    }

    public interface Update {

    }
}
