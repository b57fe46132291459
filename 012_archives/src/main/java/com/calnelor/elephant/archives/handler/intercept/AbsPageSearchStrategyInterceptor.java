/*
 * Abstract base for interceptors that implements every HandlerInterceptor hook with an empty body,
 * so a subclass overrides only the hooks it needs and keeps the default order of 100 unless it
 * overrides getOrder.
 */
package com.calnelor.elephant.archives.handler.intercept;

import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsPageSearchStrategyInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AbsPageSearchStrategyInterceptor.class);

    /**
     * Resolves the command's page code string to a ConfigPageCodeEnum constant through
     * EnumUtil.fromValue.
     */
    private ConfigPageCodeEnum currentPageCode(final ConditionSearchCmd cmd) {
        return EnumUtil.fromValue(ConfigPageCodeEnum.class, cmd.getPageCode());
    }


    @Override
    public void preHandle(ConditionSearchCmd cmd) {

    }

    @Override
    public void afterCompletion(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {

    }

}
