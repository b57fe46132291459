package com.calnelor.elephant.image.core.expand;

import com.alibaba.fastjson.JSONObject;

/**
 * 配置相关调用
 */
public interface ConfigService {
    /**
     * 获取接口配置
     * @param configDataMappingId 配置id
     * @param discern 识别参数
     * @return 接口配置请求参数
     */
    JSONObject mappingInterfaceData(Long configDataMappingId, JSONObject discern);
}
