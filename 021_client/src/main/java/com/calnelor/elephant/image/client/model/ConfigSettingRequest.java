/*
 * Request that pairs a configuration type code with a fastjson JSONObject payload for saving a
 * system setting. Both values are fixed in the constructor and exposed only through getters.
 */
package com.calnelor.elephant.image.client.model;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

/**
 * ConfigSettingRequest
 * 保存系统配置请求
 */
@ApiModel(description = "保存系统配置请求")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigSettingRequest extends BaseRequest {

    /**
     * 配置类型编码
     */
    private String code;

    /**
     * 配置数据
     */
    private JSONObject data;


    public String getCode() {
        return code;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * This is the only constructor and the class has no setters, so code and data are set once
     * here. Either one may be null.
     */
    public ConfigSettingRequest(String code, JSONObject data) {
        this.code = code;
        this.data = data;
    }
}
