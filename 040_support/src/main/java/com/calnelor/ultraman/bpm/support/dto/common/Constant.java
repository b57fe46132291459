/*
 * Holds a shared string constant naming the global tenant.
 */
package com.calnelor.ultraman.bpm.support.dto.common;

public class Constant {

    public static final String GLOBAL_TENANT = "global";
}
