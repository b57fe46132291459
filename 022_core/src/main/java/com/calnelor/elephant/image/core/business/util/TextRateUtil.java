/*
 * Turns tax-rate text into a decimal-fraction string, leaving blank or non-numeric text unchanged.
 */
package com.calnelor.elephant.image.core.business.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 税率转换工具类
 */
public class TextRateUtil {

    private static final DecimalFormat FORMAT = new DecimalFormat("#.######");

    public static String format(String textRate) {
        if (StringUtils.isBlank(textRate)) {
            return textRate;
        }
        String textRateNumber = textRate.replaceAll("%|\\s", "");
        if (NumberUtils.isParsable(textRateNumber)) {
            BigDecimal rate = new BigDecimal(textRateNumber);
            // Values of 1 or more count as percentages: "13%" gives 13, then 0.13; exactly 1 gives
            // 0.01.
            rate = rate.compareTo(new BigDecimal(1)) == -1 ? rate : rate.divide(new BigDecimal(100));
            // DecimalFormat is not thread-safe, so the shared instance is locked.
            synchronized (FORMAT) {
                return FORMAT.format(rate);
            }
        }
        return textRate;
    }
}
