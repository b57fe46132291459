/*
 * Mutable Lombok data holder for one logged request; all fields start null.
 */
package com.calnelor.elephant.basecommon.logger.entity;

import lombok.Data;

/**
 * request log日志
 */
@Data
public class RequestLogEntity {

    private String rid;
    private String ip;
    private String name;
    private String url;
    private String title;
    private String requestStr;
}
