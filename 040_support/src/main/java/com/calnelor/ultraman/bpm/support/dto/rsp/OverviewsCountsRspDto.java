package com.calnelor.ultraman.bpm.support.dto.rsp;

import lombok.Data;

/**
 * 首页-流程数量统计
 **/
@Data
public class OverviewsCountsRspDto {
    /*
        流程实例数量(正常)
     */
    private int normalInstances;

    /*
        流程定义数量(已建模流程正常应用流程)
     */
    private int normalDefinitions;

    /*
        流程数量(异常)
     */
    private int abNormalInstances;

    /*
        流程(未建模)
     */
    private int abNormalDefinitions;
}
