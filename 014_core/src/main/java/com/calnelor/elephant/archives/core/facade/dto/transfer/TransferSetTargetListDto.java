package com.calnelor.elephant.archives.core.facade.dto.transfer;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 功能描述: 转移操作信息List
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "转移操作信息List")
public class TransferSetTargetListDto extends BaseRequest {

    /**
     * 流程号
     */
    @NotBlank(message = "流程号不能为空")
    private String workflowNo;

    /**
     * 转移操作信息List
     */
    @Valid
    @NotEmpty
    private List<TransferSetTargetDto> list;
}
