/*
 * Serializes any object to a JSON string with fastjson's default settings.
 */
package com.calnelor.elephant.basecommon.help;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具
 */
public class JsonHelp {

    public static String toString(Object object) {
        return JSON.toJSONString(object);
    }
}
