/*
 * Runs condition searches for each entity code that CommonSupport.isUnifiedInterceptor accepts. It
 * wraps the default search with an InterceptorDispatcher chosen by business object and page. The
 * dispatcher's preHandler sees the command before the search, and afterCompletion shapes the
 * result after it. A failed search is reported to AlarmService and thrown instead.
 */
package com.calnelor.elephant.archives.handler;

import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.AlarmService;
import com.calnelor.elephant.archives.handler.intercept.InterceptorDispatcher;
import com.calnelor.elephant.archives.handler.intercept.ManagerService;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 档案handler
 */
@Component
public class ArchivesHandler extends DefaultEntityServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(ArchivesHandler.class);

    /**
     * Bound from the auth.open property, and true when that property is absent.
     */
    @Value("${auth.open:true}")
    private boolean isAuth;

    private final ManagerService managerService;

    private final AlarmService alarmService;

    public ArchivesHandler(ManagerService managerService, AlarmService alarmService) {
        this.managerService = managerService;
        this.alarmService = alarmService;
    }

    @Override
    @QueryHandler(condition = "T(com.calnelor.elephant.archives.handler.CommonSupport).isUnifiedInterceptor(msg.getMetaData().get('code'))")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        InterceptorDispatcher dispatcher = managerService.select(cmd.getBoId(), cmd.getPageCode());
        dispatcher.preHandler(cmd);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = super.conditionSearch(cmd);
        // warning always throws, so on a Left afterCompletion is skipped and the error leaves as
        // an ApplicationException built from the Left message.
        if(result.isLeft()) {
            warning("conditionSearch", new ApplicationException(result.getLeft()));
        }
        return dispatcher.afterCompletion(cmd, result);
    }



    /**
     * Sends the method name, error and extra arguments to the alarm service first, then rethrows
     * the same error.
     */
    private void warning(String methodName, RuntimeException error, Object... args){
        alarmService.warning(methodName, error, args);
        throw error;
    }
}
