package com.calnelor.elephant.image.core.imageconst;

/**
 * desc: oqs Const
 *
 */
public interface OqsConst {
    /**
     * Timeout in milliseconds: 60 * 60 * 1000 = 3,600,000, which is one hour.
     */
    int OQS_TIME_OUT = 60 * 60 * 1000;  // 1小时
}
