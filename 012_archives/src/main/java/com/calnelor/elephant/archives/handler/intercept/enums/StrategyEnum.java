/*
 * Phase in which an annotated interceptor method runs.
 */
package com.calnelor.elephant.archives.handler.intercept.enums;

public enum StrategyEnum {

    PRE, AFTER

}
