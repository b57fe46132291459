// Stand-in for the BPM starter (com.calnelor.ultraman.bpm.starter), which is not served. No BPM engine
// server is reachable: this plain stand-in keeps started processes and task submissions in memory so
// that the calling code runs; a submitted task ends its process and the result is posted to the callback.
package com.calnelor.ultraman.bpm.starter.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/** Turns on the BPM client: registers BpmService. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(BpmConfiguration.class)
public @interface EnableBpmConfig {
}
