/*
 * Generates random 32-character hex identifiers by removing the four hyphens from a random UUID's
 * string form.
 */
package com.calnelor.elephant.basecommon.help;

import java.util.UUID;

/**
 * ID工具
 */
public class IdUtil {

    /**
     * 不带横线的随机UUID
     */
    public static String fastSimpleUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
