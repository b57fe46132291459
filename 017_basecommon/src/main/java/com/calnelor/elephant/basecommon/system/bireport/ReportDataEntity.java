/*
 * Input to BiReportUtils: a report code, arbitrary data sent as param, and an output type. Lombok
 * supplies the accessors and builders.
 */
package com.calnelor.elephant.basecommon.system.bireport;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public class ReportDataEntity {
    /**
     * 需要生成的报表编码
     */
    private String reportCode;
    /**
     * 数据
     */
    private Object data;
    /**
     * 报表类型
     */
    private ReportTypeEnum rerpotTypeEnum;

}
