package com.calnelor.elephant.archives.client.dto.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * @description 报表样式请求参数
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = false)
public class ReportStyleRequest extends BaseRequest {

    /**
     * 报表样式编号
     */
    private Long id;

    /**
     * 报表样式名称
     */
    @NotBlank(message = "名称不能为空")
    private String name;

    /**
     * 报表业务编码
     */
    @JsonProperty("bi_no")
    @NotBlank(message = "报表编号不能为空")
    private String biNo;

    /**
     * 业务分类
     */
    @JsonProperty("business_type")
    private String businessType;

    /**
     * 启用状态
     */
    @JsonProperty("enable_status")
    @NotNull(message = "启用状态不能为空")
    private Integer enableStatus;

    /**
     * 小类编号
     */
    @JsonProperty("small_type")
    @NotBlank(message = "样式小类不能为空")
    private String smallType;
}
