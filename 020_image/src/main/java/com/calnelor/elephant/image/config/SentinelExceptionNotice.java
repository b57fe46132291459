/*
 * Alarm notice for a Sentinel block. createText formats app name, env property, host and the
 * blocking rule. calUid derives the notice id from the rule's resource name.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.google.common.base.Joiner;
import com.calnelor.xplatalarm.content.ExceptionNotice;

import io.vavr.control.Try;

import java.net.InetAddress;

import org.springframework.util.DigestUtils;

public class SentinelExceptionNotice extends ExceptionNotice {

    /**
     * Set only by the BlockException constructor; createText reads the rule from it.
     */
    private BlockException blockException;

    public SentinelExceptionNotice(BlockException blockException) {
        super(blockException);
        this.blockException = blockException;
    }

    /**
     * Passes through to the parent without setting blockException.
     */
    public SentinelExceptionNotice(String traceId, Throwable ex, String filterTrace, Object[] args) {
        super(traceId, ex, filterTrace, args);
    }

    @Override
    public String createText() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[Sentinel限流监控]\r\n");
        stringBuilder.append("appName：").append(project).append("\r\n");
        stringBuilder.append("env：").append(System.getProperty("env")).append("\r\n");
        // Try wraps the host lookup; on failure getOrNull gives null, which the builder appends as
        // "null", otherwise the text is hostName:hostAddress.
        stringBuilder.append("host：").append(
                Try.of(() -> InetAddress.getLocalHost())
                        .map(addr -> Joiner.on(":").join(addr.getHostName(), addr.getHostAddress()))
                        .getOrNull()
        ).append("\r\n");
        stringBuilder.append("rule：").append(blockException.getRule()).append("\r\n");
        return stringBuilder.toString();
    }

    @Override
    protected String calUid() {
        // MD5 hex of the resource name's bytes in the platform charset, so all blocks on one
        // resource share a uid whatever rule or host.
        return DigestUtils.md5DigestAsHex(((BlockException) getException()).getRule().getResource().getBytes());
    }
}
