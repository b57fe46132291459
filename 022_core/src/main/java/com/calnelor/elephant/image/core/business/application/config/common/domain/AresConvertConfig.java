package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;

/**
 * Description: 参数说明
 */
@Data
public class AresConvertConfig implements Serializable {

    /**
     *  发票所属用户所在租户集团标记
     */
    private String groupFlag;

    /**
     *  发票所属租户编码
     */
    private String tenantCode;

    /**
     *  调用方用户编号
     */
    private String userCode;
}
