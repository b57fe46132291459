package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 发票批量标记风险记录请求
 */
@Data
public class BatchMarkRiskRequest extends BaseRequest implements Serializable {

    /**
     * 需要标记风险的发票批次号
     */

    private List<String> billCodes;


    /**
     * 风险类型
     */
    private String exceptionType;

    /**
     * 风险描述
     */
    private String exceptionRemark;

    /**
     * 是否去除风险标记
     */
    private boolean isDeleted;
}
