package com.calnelor.elephant.basecommon.check;

import java.util.Map;

/**
 * @Description 检验执行
 */
public interface CheckExecutor {

    /**
     * 检测
     */
    Map<String, Map<String, Object>> check(Long tenantId, String checkChainKey, CheckParams checkParams);
}
