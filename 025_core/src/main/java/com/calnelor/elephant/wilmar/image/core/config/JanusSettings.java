/*
 * Holds settings bound from properties under the xforce.janus prefix: the Janus base URL,
 * authentication values, a tenant code and the action paths for file and OFD conversion. Spring
 * fills each field through its setter, and relaxed binding maps a name such as
 * xforce.janus.http-url to httpUrl. A property that is not set leaves its field null, and callers
 * read the values through the getters.
 */
package com.calnelor.elephant.wilmar.image.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Janus服务配置类
 */
@Component
@ConfigurationProperties("xforce.janus")
public class JanusSettings {

    /**
     * 请求Janus的url
     */
    private String httpUrl;

    /**
     * Janus认证
     */
    private String authentication;

    /**
     * Janus认证Uia sign
     */
    private String uiaSign;

    /**
     * 文件转换的接口
     */
    private String fileConvertAction;

    /**
     * Bound from xforce.janus.file-convert-result-action and, like the other fields, stays null
     * when that property is absent.
     */
    private String fileConvertResultAction;

    /**
     * 租户代码
     */
    private String tenantCode;

    /**
     * 获取ofd转换结果的接口
     */
    private String ofdConvertAction;

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getUiaSign() {
        return uiaSign;
    }

    public void setUiaSign(String uiaSign) {
        this.uiaSign = uiaSign;
    }

    public String getFileConvertAction() {
        return fileConvertAction;
    }

    public void setFileConvertAction(String fileConvertAction) {
        this.fileConvertAction = fileConvertAction;
    }

    public String getFileConvertResultAction() {
        return fileConvertResultAction;
    }

    public void setFileConvertResultAction(String fileConvertResultAction) {
        this.fileConvertResultAction = fileConvertResultAction;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getOfdConvertAction() {
        return ofdConvertAction;
    }

    public void setOfdConvertAction(String ofdConvertAction) {
        this.ofdConvertAction = ofdConvertAction;
    }
}
