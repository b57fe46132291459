/*
 * Interceptor included in every dispatcher, with order 0 so that its preHandle runs before all
 * default-ordered interceptors and its afterCompletion runs after them. Before the search it
 * passes the command to OrgAuthWrapper.wrap; after the search it only logs.
 */
package com.calnelor.elephant.archives.handler.intercept;

import com.calnelor.elephant.archives.handler.auth.OrgAuthWrapper;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class RootInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RootInterceptor.class);

    private final OrgAuthWrapper orgAuthWrapper;

    @Override
    public int getOrder() {
        // Lower than the default of 100, which places this interceptor first in the pre phase and
        // last in the after phase.
        return 0;
    }


    @Override
    public void preHandle(ConditionSearchCmd cmd) {
        log.info("顺序 1: RootInterceptor preHandle");
        orgAuthWrapper.wrap(cmd);
    }

    @Override
    public void afterCompletion(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {
        log.info("RootInterceptor afterCompletion");
    }
}
