package com.calnelor.elephant.basecommon.exception;

/**
 * 令牌无效或过期，接口返回401
 */
public class TokenException extends RuntimeException {
}
