package com.calnelor.elephant.basecommon.check;

import com.calnelor.elephant.basecommon.check.chain.CheckChain;

/**
 * @Description 检测链路配置
 */
public interface CheckChainConfig {

    /**
     * 查询检测链路
     * @return 检测链路
     */
    CheckChain getChain(Long tenantId, String checkChainKey);
}
