/*
 * Response code strings that the user-centre adapters compare with getCode() to decide whether a
 * call succeeded.
 */
package com.calnelor.elephant.archives.core.business.infrastructure;

public class UserCenterResponse {
    public static final String OK = "1";
    public static final String FAIL = "0";
}
