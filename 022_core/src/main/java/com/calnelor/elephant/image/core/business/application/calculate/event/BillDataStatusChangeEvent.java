/*
 * Carries a bill status change: extended status, entity field values keyed by field name, and the
 * triggering user, beside the inherited tenant and bill code.
 */
package com.calnelor.elephant.image.core.business.application.calculate.event;

import java.util.Map;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class BillDataStatusChangeEvent extends BillEvent {

    // 单据扩展状态
    private Integer extStatus;

    // 单据信息：entity中的字段名和值
    private Map<String, Object> bill;

    // 触发同步的用户
    private Long userId;

    // 用户名称
    private String userName;

    // 用户代码
    private String userCode;

}
