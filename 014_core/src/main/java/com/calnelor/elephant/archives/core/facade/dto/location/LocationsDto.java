/*
 * Holds the same fields as LocationDto, but the grid size uses nullable Integer.
 */
package com.calnelor.elephant.archives.core.facade.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class LocationsDto extends BaseRequest {
    /**
     * 列
     */
    @Max(value = 10)
    private Integer cols;

    /**
     * 行
     */
    @Max(value = 10)
    private Integer rows;

    /**
     * 公司ID
     */
    private Long orgId;

    /**
     * 所属区域
     */
    @Size(max = 49, message = "该字段长度不能大于49")
    private String area;

    /**
     * 柜号
     */
    @Size(max = 30, message = "柜号长度不能大于30")
    private String cabinetNo;

    /**
     * A list of company IDs kept beside the single orgId.
     */
    private List<Long> orgIds;

    /**
     * 仓库ID
     */
    private Long warehouseId;
}
