/*
 * Holds a logged response: it inherits every request-log field and adds the response body text and
 * a time value.
 */
package com.calnelor.elephant.basecommon.logger.entity;

/**
 * response log日志
 */
public class ResponseLogEntity extends RequestLogEntity {

    private Long time;
    /**
     * 响应内容
     */
    private String responseStr;

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }
}
