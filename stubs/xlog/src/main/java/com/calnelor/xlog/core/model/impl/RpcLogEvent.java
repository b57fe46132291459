// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A call to another service; its name is the called path. */
@Data
@EqualsAndHashCode(callSuper = true)
public class RpcLogEvent extends LogEvent {
    private String userAgent;
}
