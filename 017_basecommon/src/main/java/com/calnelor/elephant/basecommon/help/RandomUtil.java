/*
 * Returns a random int in [0, limit) from the current thread's generator; a limit of zero or less
 * makes nextInt throw IllegalArgumentException.
 */
package com.calnelor.elephant.basecommon.help;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机数工具
 */
public class RandomUtil {

    /**
     * [0, limit) 的随机整数
     */
    public static int randomInt(int limit) {
        return ThreadLocalRandom.current().nextInt(limit);
    }
}
