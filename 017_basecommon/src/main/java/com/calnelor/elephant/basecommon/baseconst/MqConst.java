/*
 * Holds the name of a direct exchange for messaging.
 */
package com.calnelor.elephant.basecommon.baseconst;

/**
 * 消息中间件常量类
 */
public class MqConst {
    public static String  DIRECT_EXCHANGE = "directExchange";
}
