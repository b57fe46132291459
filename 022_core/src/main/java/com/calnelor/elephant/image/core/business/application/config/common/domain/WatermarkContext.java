/*
 * Mutable holder that passes the image, ticket and bill maps, the user, a scene and conditions
 * together; Lombok @Data generates getters, setters, equals and hashCode.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WatermarkContext {

    private String imageSubType;

    /**
     * Untyped maps whose key names are not fixed by this class.
     */
    private Map<String, Object> image;

    private Map<String, Object> ticket;

    private Map<String, Object> bill;

    private IAuthorizedUser userInfo;

    private WatermarkScene scene;

    private List<WatermarkConfig.WaterCondition> conditions;
}
