/*
 * Request naming a voucher and the attachments to add to it or remove from it; validation fails
 * unless both are present.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 附件档案操作（新增/移除）
 */
@ApiModel(description = "附件档案操作（新增/移除）")
@Data
public class AttachmentOperateDto extends BaseRequest {

    @ApiModelProperty("凭证id")
    @NotNull(message = "凭证id不能为空")
    private Long voucherId;

    /**
     * A null or empty list is rejected, but duplicate ids are not checked here.
     */
    @ApiModelProperty("附件id")
    @NotEmpty(message = "附件id不能为空")
    private List<Long> attachmentIds;

}
