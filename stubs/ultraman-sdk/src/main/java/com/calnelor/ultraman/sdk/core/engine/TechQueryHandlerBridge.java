// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import com.calnelor.tech.base.core.dispatcher.QueryHandlerDispatcher;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.command.MetaDataLikeCmd;
import com.calnelor.ultraman.sdk.core.cmd.ConditionSearchCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleCreateCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleDeleteCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleQueryCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleUpdateCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;
import com.calnelor.xplat.galaxy.framework.dispatcher.messaging.GenericQueryMessage;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Lets the SDK's command dispatch (which calls the methods marked with the xplat @QueryHandler)
 * reach the handler methods marked with com.calnelor.tech's @QueryHandler: its condition asks
 * com.calnelor.tech's dispatcher whether one of them takes the message, with the command as the
 * SDK made it or as this SDK's command of the same kind, and its method calls that one.
 */
public class TechQueryHandlerBridge {

    private static final ThreadLocal<Object[]> TAKEN = new ThreadLocal<>();
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static QueryHandlerDispatcher dispatcher;

    public TechQueryHandlerBridge(QueryHandlerDispatcher dispatcher) {
        TechQueryHandlerBridge.dispatcher = dispatcher;
    }

    public static boolean takes(GenericQueryMessage<?, ?> msg) {
        if (dispatcher == null) {
            return false;
        }
        for (Object cmd : new Object[] {msg.getPayload(), thisSdkCmd(msg.getPayload())}) {
            if (cmd != null && dispatcher.handles(cmd, msg.getMetaData())) {
                TAKEN.set(new Object[] {cmd, msg.getMetaData()});
                return true;
            }
        }
        return false;
    }

    @QueryHandler(condition = "T(com.calnelor.ultraman.sdk.core.engine.TechQueryHandlerBridge).takes(msg)")
    @SuppressWarnings("unchecked")
    public Object handle(MetaDataLikeCmd cmd) {
        Object[] taken = TAKEN.get();
        TAKEN.remove();
        return dispatcher.dispatch(taken[0], (Map<String, ?>) taken[1]).orElse(null);
    }

    private static Object thisSdkCmd(Object cmd) {
        if (cmd instanceof com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd) {
            com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd c = (com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd) cmd;
            return new SingleQueryCmd(c.getBoId(), c.getId(), c.version());
        }
        if (cmd instanceof com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd) {
            com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd c = (com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd) cmd;
            return new SingleCreateCmd(c.getBoId(), c.getBody(), c.version());
        }
        if (cmd instanceof com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd) {
            com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd c = (com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd) cmd;
            return new SingleUpdateCmd(c.getBoId(), c.getId(), c.getBody(), c.version());
        }
        if (cmd instanceof com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd) {
            com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd c = (com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd) cmd;
            return new SingleDeleteCmd(c.getBoId(), c.getId(), c.version());
        }
        if (cmd instanceof com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd && !((com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd) cmd).isUseTree()) {
            com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd c = (com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd) cmd;
            ConditionQueryRequest request = c.getConditionQueryRequest() == null ? null
                    : MAPPER.convertValue(c.getConditionQueryRequest(), ConditionQueryRequest.class);
            return new ConditionSearchCmd(c.getBoId(), request, c.version(), c.getPageCode());
        }
        return null;
    }
}
