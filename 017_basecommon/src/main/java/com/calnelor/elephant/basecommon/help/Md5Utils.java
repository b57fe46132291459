/*
 * Computes an MD5 hex digest of JSON text after normalizing top-level objects.
 */
package com.calnelor.elephant.basecommon.help;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;

/**
 * MD5工具
 */
public class Md5Utils {

    /**
     * 去掉excludeKeys后按键排序的JSON的MD5；json不是对象时按原文计算
     */
    public static String dedupParamMD5(String json, String... excludeKeys) {
        Object parsed = JSON.parse(json);
        String text = json;
        if (parsed instanceof JSONObject) {
            JSONObject object = (JSONObject) parsed;
            for (String key : excludeKeys) {
                object.remove(key);
            }
            // Sorted keys make field order irrelevant: {"b":1,"a":2} and {"a":2,"b":1} serialize
            // alike and hash the same. Removing keys first lets texts that differ only in excluded
            // fields match.
            text = JSON.toJSONString(object, SerializerFeature.MapSortField);
        }
        return DigestUtils.md5DigestAsHex(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }
}
