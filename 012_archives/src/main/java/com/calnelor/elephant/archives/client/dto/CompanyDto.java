/*
 * Holds a company id and name. It can be built with the Lombok builder or with chained setters,
 * because Accessors(chain) makes each setter return the object.
 */
package com.calnelor.elephant.archives.client.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * ou基本信息
 *
 */
@Builder
@Data
@Accessors(chain = true)
@ApiModel(description = "Company")
public class CompanyDto {

    @ApiModelProperty("公司ID")
    private Long companyId;

    @ApiModelProperty("公司名字")
    private String companyName;

}
