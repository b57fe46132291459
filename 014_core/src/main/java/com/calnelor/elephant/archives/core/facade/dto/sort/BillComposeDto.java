/*
 * Request listing the ids of the bills to combine.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 单据组合
 */
@ApiModel(description = "单据组合")
@Data
public class BillComposeDto extends BaseRequest {

    /**
     * Validation needs a non-null list with at least one element; the ids themselves are not
     * checked.
     */
    @ApiModelProperty("单据id集合")
    @NotEmpty(message = "单据id集合不能为空")
    private List<Long> ids;

}
