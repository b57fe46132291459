// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect.annotation;

import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.utils.enums.AppInfoEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method's run is recorded as a collect event, with what it put into CollectHolder. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Collect {
    EventSimpleName eventName();

    AppInfoEnum appInfo();
}
