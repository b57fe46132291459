/*
 * Rewrites the names of outgoing RPC log events so the tenant id inside a matching API path
 * becomes the placeholder {tenantId}. handle passes RpcLogEvents to handleRpcLogEvent, which
 * checks the type and user agent; isAuthCall then matches the name against RPC_LIST and hands the
 * captured tenant id to handleMeleteCallEvent. Every path returns true, so no event is held back;
 * the only effect is the in-place name change.
 */
package com.calnelor.elephant.image.core.business.infrastructure.extend.xlog;

import com.google.common.collect.Lists;
import com.calnelor.xlog.core.constant.EventType;
import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.BeforeSendingEventHandler;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class XlogBeforeSendingEventHandler implements BeforeSendingEventHandler {

    private static final Pattern RPC_MELETE_CALL_NAME_PATTERN = Pattern.compile("/api/(?<tenantId>.+?)/cognition/v1/.*");

    private static final Pattern RPC_MELETE_OFD_CALL_NAME_PATTERN = Pattern.compile("/api/(?<tenantId>.+?)/document-process/v1/.*");

    private static final Pattern RPC_CONVERT_CALL_NAME_PATTERN = Pattern.compile("/api/(?<tenantId>.+?)/file/v1/convert/.*");

    /**
     * Patterns are tried in this order and the first full match wins, so a name fitting two
     * patterns takes its tenant id from the OFD pattern.
     */
    private static final List<Pattern> RPC_LIST =
            Lists.newArrayList(RPC_MELETE_OFD_CALL_NAME_PATTERN, RPC_MELETE_CALL_NAME_PATTERN, RPC_CONVERT_CALL_NAME_PATTERN);


    @Override
    public boolean handle(LogEvent event) {
        if (event instanceof RpcLogEvent) {
            return handleRpcLogEvent((RpcLogEvent) event);
        } else {
            return true;
        }
    }

    /**
     * 处理rpc日志事件
     *
     * @param event 事件
     * @return 是否需要发送
     */
    private boolean handleRpcLogEvent(RpcLogEvent event) {
        // Only RPC events from the OKHTTP4 user agent are rewritten; all others pass through
        // unchanged.
        if (EventType.RPC.toName().equals(event.getType()) && RpcUserAgent.OKHTTP4.toName().equals(event.getUserAgent())) {
            Pair<Boolean, String> authCallPair = this.isAuthCall(event);
            if (authCallPair.getLeft()) {
                return this.handleMeleteCallEvent(event, authCallPair.getRight());
            }
        }
        return true;
    }

    /**
     * 处理imele事件
     *
     * @param event    事件
     * @param tenantId 租户号
     * @return 是否需要发送
     */
    private boolean handleMeleteCallEvent(RpcLogEvent event, String tenantId) {
        // Example: '/api/123/cognition/v1/recognize' yields tenant '123' and becomes
        // '/api/{tenantId}/cognition/v1/recognize'; every '/123/' segment in the name is replaced.
        event.setName(StringUtils.replace(event.getName(), "/" + tenantId + "/", "/{tenantId}/"));
        return true;
    }

    private Pair<Boolean, String> isAuthCall(RpcLogEvent event) {
        for (Pattern pattern : RPC_LIST) {
            Matcher matcher = pattern.matcher(event.getName());
            if (matcher.matches()) {
                return Pair.of(true, matcher.group("tenantId"));
            }
        }
        return Pair.of(false, null);
    }
}
