/*
 * Registers an interceptor for the VALUDATION_RULE_CONFIG entity that adds nothing, so its
 * searches get only the inherited base-class handling.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@MetaCodeInterceptor(entity = EntityEnum.VALUDATION_RULE_CONFIG)
@Slf4j
public class ValudationRuleConfigSearchInterceptor extends AbsPageSearchStrategyInterceptor {

}
