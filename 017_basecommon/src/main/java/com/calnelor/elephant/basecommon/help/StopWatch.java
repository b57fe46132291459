/*
 * Subclasses Spring's StopWatch with only an id constructor, so all timing behaviour comes from
 * the parent.
 */
package com.calnelor.elephant.basecommon.help;

/**
 * 命名计时器
 */
public class StopWatch extends org.springframework.util.StopWatch {

    public StopWatch(String id) {
        super(id);
    }
}
