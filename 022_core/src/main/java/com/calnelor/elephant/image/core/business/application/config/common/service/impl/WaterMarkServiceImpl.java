/*
 * Reads a tenant's watermark setting from the configuration dictionary under one key, parses it
 * from JSON and turns its SpEL templates into the final watermark text. All three lookups repeat
 * the same fetch-and-parse steps and differ only in how they evaluate. The user-only variant binds
 * #user. The image variant first tests a boolean condition against #image and then binds #user.
 * The tenant variant uses whatever context the caller built. A null result, or a config whose
 * content is null, leaves no watermark text to draw.
 */
package com.calnelor.elephant.image.core.business.application.config.common.service.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.WaterMarkService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Repository;

@Repository
public class WaterMarkServiceImpl implements WaterMarkService {

    private static final Logger log = LoggerFactory.getLogger(WaterMarkServiceImpl.class);

    /**
     * Source of the raw JSON setting; it is the only state, and all three lookups read it.
     */
    private final ConfigDictionaryService configDictionaryService;

    /**
     * Dictionary key for the setting; the stored value is parsed as a JSON array of
     * WatermarkConfig objects.
     */
    public static final String WATERMARKING_CONFIG = "watermarking_config";

    public WaterMarkServiceImpl(ConfigDictionaryService configDictionaryService) {
        this.configDictionaryService = configDictionaryService;
    }

    @Override
    public WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser) {
        //配置查询
        String waterMarkStr = configDictionaryService.select(authorizedUser.getTenantId(), WATERMARKING_CONFIG);
        // No stored setting for this tenant means nothing to apply, so return null before any JSON
        // parsing.
        if (ValidatorUtil.isEmpty(waterMarkStr)) {
            return null;
        }
        List<WatermarkConfig> waterMarkConfigList = JSON.parseArray(waterMarkStr, WatermarkConfig.class);
        // An empty array such as [] parses to an empty list and is treated like a missing setting.
        if (ValidatorUtil.isEmpty(waterMarkConfigList)) {
            return null;
        }
        // Only the first entry is used; for [{A},{B}] the config B is ignored.
        WatermarkConfig waterMarkConfig = waterMarkConfigList.get(0);

        String waterMarkContent = null;
        // Only the exact YES code triggers evaluation; any other flag value, including null,
        // leaves the content null, but the config is still returned.
        if (YesOrNoEnum.YES.getCode().equals(waterMarkConfig.getWaterMarkEnable())) {
            //解析表达式
            ExpressionParser parser = new SpelExpressionParser();
            // Read-only data binding with instance methods allows property reads and method calls
            // on bound variables, but not type references, constructors or assignments, which
            // limits what a stored template can do.
            EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
            // The template refers to the user as #user; for example the content 'T' +
            // #user.tenantId evaluates to "T7" for tenant 7.
            context.setVariable("user", authorizedUser);
            //解析表达式
            try {
                waterMarkContent = parser.parseExpression(waterMarkConfig.getWaterMarkContent()).getValue(context, String.class);
            } catch (Exception e) {
                // A malformed template or a failing property access is logged, and the content
                // stays null instead of failing the request.
                log.error("转换表达式异常.水印", e);
            }
        }
        // Replaces the stored template with the evaluated text; the object comes freshly from
        // parseArray, so the dictionary value is unchanged.
        waterMarkConfig.setWaterMarkContent(waterMarkContent);

        return waterMarkConfig;
    }

    /**
     * 功能描述: 获取水印配置
     */
    @Override
    public WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser, ImageEntity imageEntity) {
        //配置查询
        String waterMarkStr = configDictionaryService.select(authorizedUser.getTenantId(), WATERMARKING_CONFIG);
        if (ValidatorUtil.isEmpty(waterMarkStr)) {
            return null;
        }
        List<WatermarkConfig> waterMarkConfigList = JSON.parseArray(waterMarkStr, WatermarkConfig.class);
        if (ValidatorUtil.isEmpty(waterMarkConfigList)) {
            return null;
        }
        WatermarkConfig waterMarkConfig = waterMarkConfigList.get(0);

        String waterMarkContent = null;
        // Unlike the user-only variant, only an explicit NO code stops here; any other flag value,
        // including null, goes on to the expression checks.
        if (YesOrNoEnum.NO.getCode().equals(waterMarkConfig.getWaterMarkEnable())) {
            return null;
        } else {
            //解析表达式
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
            // Only #image is bound while the condition runs, so the condition cannot refer to the
            // user.
            context.setVariable("image", imageEntity);
            //解析表达式
            boolean express;
            try {
                // getValue may yield null or false, and Boolean.TRUE.equals maps both to false, so
                // only a result of true passes; for example, a condition that evaluates to null
                // skips the watermark.
                express = Boolean.TRUE.equals(parser.parseExpression(waterMarkConfig.getWatermarkExpression()).getValue(context, Boolean.class));
            } catch (Exception e) {
                log.error("转换表达式异常.水印", e);
                // A condition that fails to parse or evaluate means no watermark, not a default
                // watermark.
                return null;
            }
            if (!express) {
                return null;
            }
            // #user is added to the same context after the condition passes, so the content
            // template can use both #image and #user.
            context.setVariable("user", authorizedUser);
            try {
                waterMarkContent = parser.parseExpression(waterMarkConfig.getWaterMarkContent()).getValue(context, String.class);
            } catch (Exception e) {
                log.error("转换表达式异常.水印", e);
            }
        }
        // If content evaluation threw, waterMarkContent is still null here, so the config is
        // returned with null content.
        waterMarkConfig.setWaterMarkContent(waterMarkContent);
        return waterMarkConfig;
    }

    /**
     * 功能描述: 获取水印配置
     */
    @Override
    public WatermarkConfig getWaterMark(Long tenantId, EvaluationContext context) {
        //配置查询
        String waterMarkStr = configDictionaryService.select(tenantId, WATERMARKING_CONFIG);
        // The tenant id comes straight from the caller instead of from an authorized user.
        if (ValidatorUtil.isEmpty(waterMarkStr)) {
            return null;
        }
        List<WatermarkConfig> waterMarkConfigList = JSON.parseArray(waterMarkStr, WatermarkConfig.class);
        if (ValidatorUtil.isEmpty(waterMarkConfigList)) {
            return null;
        }
        WatermarkConfig waterMarkConfig = waterMarkConfigList.get(0);

        if (YesOrNoEnum.NO.getCode().equals(waterMarkConfig.getWaterMarkEnable())) {
            return null;
        } else {
            //解析表达式
            ExpressionParser parser = new SpelExpressionParser();
            //解析表达式
            boolean express;
            try {
                // The condition and the content both run against the caller's context, so which
                // variables exist and which expression features are allowed depend on how the
                // caller built it; nothing is bound here.
                express = Boolean.TRUE.equals(parser.parseExpression(waterMarkConfig.getWatermarkExpression()).getValue(context, Boolean.class));
            } catch (Exception e) {
                log.error("转换表达式异常.水印", e);
                return null;
            }
            if (!express) {
                return null;
            }

            try {
                String waterMarkContent = parser.parseExpression(waterMarkConfig.getWaterMarkContent()).getValue(context, String.class);
                waterMarkConfig.setWaterMarkContent(waterMarkContent);
            } catch (Exception e) {
                log.error("转换表达式异常.水印", e);
            }
        }

        return waterMarkConfig;
    }

}
