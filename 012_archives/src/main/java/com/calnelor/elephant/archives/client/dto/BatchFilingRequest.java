/*
 * Request body for batch filing: the inherited query conditions plus a directory id from JSON key
 * directory_id, which bean validation rejects when null.
 */
package com.calnelor.elephant.archives.client.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BatchFilingRequest extends BaseConditionQueryRequest {

    /**
     * 文件批量归档请求类
     */

    @NotNull(message = "目录不能为空")
    @JsonProperty("directory_id")
    private Long directoryId;

}
