// Stand-in for the xplat alarm library (com.calnelor.xplatalarm), which is not served.
package com.calnelor.xplatalarm.service;

import com.calnelor.xplatalarm.content.ExceptionNotice;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends exception notices; no alarm channel is reachable, so each notice is written to the log "alarm". */
public class XplatExceptionAlarmService {

    private static final Logger log = LoggerFactory.getLogger("alarm");

    private final String project;

    public XplatExceptionAlarmService(String project) {
        this.project = project;
    }

    public void createNotice(ExceptionNotice notice) {
        notice.setProject(project);
        log.error("alarm {}\r\n{}", notice.getUid(), notice.createText());
    }

    public void createNotice(String traceId, Throwable error, String methodName, Object... args) {
        createNotice(new ExceptionNotice(traceId, error, methodName, args));
    }

    /** A failed HTTP request: its url, parameters and a free text (e.g. env;ip;host). */
    public void createHttpNotice(String traceId, Throwable error, String url, Map<String, String> params, String extra) {
        createNotice(new ExceptionNotice(traceId, error, null, null)
                .detail("url", url).detail("params", params).detail("server", extra));
    }
}
