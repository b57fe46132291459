/*
 * Declares one operation that asks for space to be released.
 */
package com.calnelor.elephant.image.core.facade.application.devops;

public interface LogFacade {
    boolean releaseSpace();
}
