/*
 * Node details with no extra fields, tagged with the type DEFAULT.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp.task;

/**
 * node default info
 *
 */
public class DefaultInfoRsp extends NodeInfoReference {
    public DefaultInfoRsp(){
        super("DEFAULT");
    }
}
