/*
 * Wraps BigDecimal divide, multiply and subtract so every result is rounded half-up to two decimal
 * places; the methods are static and share no state.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import java.math.BigDecimal;

/**
 * 高精度计算工具类
 */
public class BigDecimalUtil {

    /**
     * 高精度除法
     *
     * @return 结果小数点后默认两位
     */
    public static  BigDecimal divide(BigDecimal left,BigDecimal right){
        // Uses scale 2 with half-up rounding, so 2 / 3 gives 0.67, and a zero divisor throws
        // ArithmeticException.
        return left.divide(right,2, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * 高精度乘法
     *
     * @return 结果小数点后默认两位
     */
    public static  BigDecimal multiply(BigDecimal leftAmount,BigDecimal rightAmount){
        // The exact product is rounded only at the end, so 0.335 × 1 gives 0.34.
        return leftAmount.multiply(rightAmount).setScale(2,BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 高精度减法
     *
     * @return 结果小数点后默认两位
     */
    public static  BigDecimal subtract(BigDecimal leftAmount,BigDecimal rightAmount){
        return leftAmount.subtract(rightAmount).setScale(2,BigDecimal.ROUND_HALF_UP);
    }

    public static void main(String[] args) {
        System.out.println(BigDecimalUtil.multiply(new BigDecimal(0), new BigDecimal(100)));
        System.out.println(new BigDecimal("0.03333"));
    }
}
