/*
 * Carries a structure type string, a fastjson JSONObject and a map of extra string fields, through
 * plain getters and setters.
 */
package com.calnelor.elephant.basecommon.bean;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

public class ImageInfoBean implements Serializable {

    private String structType;
    /**
     * The setters keep the given JSONObject and map references as they are. A later change made
     * through either reference shows in this bean.
     */
    private JSONObject structJson;
    private Map<String, String> extFields;

    public String getStructType() {
        return structType;
    }

    public void setStructType(String structType) {
        this.structType = structType;
    }

    public JSONObject getStructJson() {
        return structJson;
    }

    public void setStructJson(JSONObject structJson) {
        this.structJson = structJson;
    }

    public Map<String, String> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, String> extFields) {
        this.extFields = extFields;
    }
}
