/*
 * Request naming one operation, a custody type and a target id; validation requires all three, and
 * equality also compares BaseRequest fields.
 */
package com.calnelor.elephant.archives.core.facade.dto.transfer;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "转移操作信息")
public class TransferSetTargetDto extends BaseRequest {
    @NotNull(message = "id不能为空")
    private Long operationId;
    @NotBlank(message = "保管类型不能为空")
    private String custodyType;
    @NotNull(message = "目标库位不能为空")
    private Long targetId;
}
