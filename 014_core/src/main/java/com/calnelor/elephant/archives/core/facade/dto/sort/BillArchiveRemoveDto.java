/*
 * Request carrying the ids of the archives to remove.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 档案移除
 */
@ApiModel(description = "档案移除")
@Data
public class BillArchiveRemoveDto extends BaseRequest {

    /**
     * Rejected when null or empty; single null ids and duplicates inside the list are not checked.
     */
    @ApiModelProperty("档案id集合")
    @NotEmpty(message = "档案id集合不能为空")
    private List<Long> ids;

}
