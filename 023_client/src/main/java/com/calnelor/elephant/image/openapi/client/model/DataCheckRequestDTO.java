package com.calnelor.elephant.image.openapi.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 数据探查 请求 DTO
 */
@Data
public class DataCheckRequestDTO {

    /**
     * source
     */
    @JsonProperty("source")
    private String source;

    /**
     * 数据类型：1 或 2
     */
    @NotNull(message = "【dataType】不能为空")
    @Pattern(regexp = "^(1|2)$", message = "【dataType】的值必须在 1/2 之间")
    @JsonProperty("dataType")
    private String dataType;

    /**
     * 探查时间：日期时间戳（毫秒）
     */
    @NotNull(message = "【queryTime】不能为空")
    @Pattern(regexp = "^[0-9]{1,15}$", message = "【queryTime】的值必须是时间戳（毫秒）")
    @JsonProperty("queryTime")
    private String queryTime;

    /**
     * 每页条数
     */
    @Min(value = 1, message = "【pageSize】不能小于1")
    @Max(value = 1000, message = "【pageSize】不能大于1000")
    @JsonProperty("pageSize")
    private String pageSize = "1000";

    /**
     * 上一页最后一条记录ID
     */
    @JsonProperty("lastId")
    private String lastId;
}
