/*
 * Routes single query, create, update and condition search for the 'checkDisplayText' entity to
 * the shared entity handler, marking each with @MainTenant. None of the four changes the command
 * or the result it gets back.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CheckDisplayTextHandler extends CommonEntityServiceHandler {

    /**
     * Each handler here matches only when the command metadata's 'code' equals 'checkDisplayText',
     * so commands for other entity codes are not routed to this class.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkDisplayText')")
    @Override
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return super.singleQuery(cmd);
    }

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkDisplayText')")
    @Override
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        return super.singleCreate(cmd);
    }

    /**
     * Writes here evict no cache, so an update is passed straight to the base class and its
     * Integer result is returned as is.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkDisplayText')")
    @Override
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    /**
     * Search yields a pair of an Integer and a list of row maps, returned exactly as the base
     * class builds them.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkDisplayText')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return super.conditionSearch(cmd);
    }
}
