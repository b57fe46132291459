/*
 * Groups report request parameters with the HttpServletResponse in one mutable object, using
 * Lombok-generated getters and setters.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import javax.servlet.http.HttpServletResponse;
import lombok.Data;

@Data
public class ReportOptions {

    private Long resourceId;

    private String smallType;

    private String operateType;

    private String token;

    private HttpServletResponse servletResponse;
}
