/*
 * Holds the response code strings that mark a remote call as succeeded or failed.
 */
package com.calnelor.elephant.image.core.business.infrastructure;

public class UserCenterResponse {

    public static final String OK = "1";
    public static final String FAIL = "0";

}
