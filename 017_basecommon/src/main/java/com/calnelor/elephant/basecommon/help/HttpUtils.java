/*
 * Thin static layer over the OkHttpUtils request builder. Each method starts a GET or POST
 * builder, adds headers, parameters and body only when they are non-null, and reads the response
 * as a string or stream. Shorter overloads pass null for the missing arguments and delegate to the
 * fullest form.
 */
package com.calnelor.elephant.basecommon.help;

import java.io.InputStream;
import java.util.Map;

/**
 * HTTP调用，基于OkHttpUtils；请求失败抛出ElephantException，返回体不校验状态码
 */
public class HttpUtils {

    public static String doGet(String url) {
        return OkHttpUtils.get(url).string();
    }

    public static String doGet(String url, Map<String, String> headers) {
        return doGet(url, headers, null);
    }

    /**
     * params为查询参数，值按字符串拼接
     */
    public static String doGet(String url, Map<String, String> headers, Map<String, ?> params) {
        OkHttpUtils.OKRequestBuilder builder = OkHttpUtils.get(url);
        if (headers != null) {
            builder.header(headers);
        }
        if (params != null) {
            // safeToString turns null values into empty strings before they reach the builder.
            params.forEach((k, v) -> builder.params(k, StringHelp.safeToString(v)));
        }
        return builder.string();
    }

    /**
     * 调用方负责关闭返回的流
     */
    public static InputStream doGetInputStream(String url) {
        return OkHttpUtils.get(url).stream();
    }

    public static String doJsonPost(String url, String json) {
        // Delegates with null headers, and the chain ends in doPost with null params.
        return doJsonPost(url, null, json);
    }

    public static String doJsonPost(String url, Map<String, String> headers, String json) {
        return doPost(url, headers, null, json);
    }

    /**
     * body非空时以JSON发送，否则params作为表单发送
     */
    public static String doPost(String url, Map<String, String> headers, Map<String, ?> params, String body) {
        OkHttpUtils.OKRequestBuilder builder = OkHttpUtils.post(url);
        if (headers != null) {
            builder.header(headers);
        }
        if (params != null) {
            params.forEach((k, v) -> builder.params(k, StringHelp.safeToString(v)));
        }
        if (body != null) {
            builder.body(body);
        }
        return builder.string();
    }
}
