package com.calnelor.elephant.archives.client.dto.report;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @description 查询报表请求参数
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class ReportRequest extends BaseRequest {

    /**
     * 档案详情id
     */
    private Long resourceId;

    /**
     * 小类
     */
    private String smallType;

    /**
     * 操作类型
     */
    private String operateType;
}
