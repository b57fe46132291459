// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import com.calnelor.tech.base.core.dispatcher.QueryHandlerDispatcher;
import com.calnelor.ultraman.oqsengine.sdk.command.MetaDataLikeCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;
import com.calnelor.xplat.galaxy.framework.dispatcher.messaging.GenericQueryMessage;

import java.util.Map;

/**
 * Lets the SDK's command dispatch (which calls the methods marked with the xplat @QueryHandler)
 * reach the handler methods marked with com.calnelor.tech's @QueryHandler: its condition asks
 * com.calnelor.tech's dispatcher whether one of them takes the message, and its method calls that
 * one with the command.
 */
public class TechQueryHandlerBridge {

    private static final ThreadLocal<Map<String, ?>> META_DATA = new ThreadLocal<>();
    private static QueryHandlerDispatcher dispatcher;

    public TechQueryHandlerBridge(QueryHandlerDispatcher dispatcher) {
        TechQueryHandlerBridge.dispatcher = dispatcher;
    }

    public static boolean takes(GenericQueryMessage<?, ?> msg) {
        boolean takes = dispatcher != null && dispatcher.handles(msg.getPayload(), msg.getMetaData());
        if (takes) {
            META_DATA.set(msg.getMetaData());
        }
        return takes;
    }

    @QueryHandler(condition = "T(com.calnelor.ultraman.sdk.core.engine.TechQueryHandlerBridge).takes(msg)")
    public Object handle(MetaDataLikeCmd cmd) {
        Map<String, ?> metaData = META_DATA.get();
        META_DATA.remove();
        return dispatcher.dispatch(cmd, metaData).orElse(null);
    }
}
