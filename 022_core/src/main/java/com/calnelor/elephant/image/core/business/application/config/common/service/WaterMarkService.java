/*
 * Contract for fetching a tenant's watermark config with its content evaluated as an expression,
 * given an authorized user, a user plus the image being served, or a tenant id with a caller-built
 * evaluation context.
 */
package com.calnelor.elephant.image.core.business.application.config.common.service;

import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.expression.EvaluationContext;

public interface WaterMarkService {

    /**
     * 功能描述: 获取水印配置
     */
    WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser);

    /**
     * 功能描述: 获取水印配置
     */
    WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser, ImageEntity imageEntity);

    /**
     * 功能描述: 获取水印配置
     */
    WatermarkConfig getWaterMark(Long tenantId, EvaluationContext evaluationContext);
}
