/*
 * Request naming the entities to compensate, their entity type code and the compensation task as a
 * string, on top of BaseRequest.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import lombok.Data;

@Data
public class CompensationTaskRequest extends BaseRequest {
    /**
     * Because this is a Set, duplicate ids collapse to one.
     */
    @ApiModelProperty("实体id")
    private Set<Long> entityIds;

    @ApiModelProperty("实体类型")
    private Integer entityType;

    @ApiModelProperty("补偿任务")
    private String taskEnum;
}
