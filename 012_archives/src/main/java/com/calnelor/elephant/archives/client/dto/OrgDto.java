/*
 * Read-only org id and name pair. Lombok generates getters only, so the values come solely from
 * the two-argument constructor and there is no no-argument constructor.
 */
package com.calnelor.elephant.archives.client.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;

/**
 * Org基本信息
 *
 */
@Getter
@ApiModel(description = "组织信息")
public class OrgDto {

    @ApiModelProperty("org ID")
    private Long orgId;

    @ApiModelProperty("org 名字")
    private String orgName;

    public OrgDto(Long orgId, String orgName) {
        this.orgId = orgId;
        this.orgName = orgName;
    }
}
