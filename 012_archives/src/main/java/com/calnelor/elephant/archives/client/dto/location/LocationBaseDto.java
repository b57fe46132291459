/*
 * Holds the shared location fields that Bean Validation checks: an area of up to 49 characters, a
 * cabinet number of up to 30, and at least one organization id.
 */
package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * @description 库位基础信息dto.
 **/

@Data
public class LocationBaseDto extends BaseRequest {
    @Size(max = 49, message = "该字段长度不能大于49")
    private String area;

    @Size(max = 30, message = "柜号长度不能大于30")
    private String cabinetNo;
    @NotEmpty(message = "选择使用的组织")
    private List<Long> orgIds;
    private Long warehouseId;

}
