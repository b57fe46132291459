/*
 * Static helpers for image work: converting JSON ids, zero-padded sequence numbers, remote file
 * size, fallbacks for image URL and user name, a base64 check, size-based scale and quality
 * factors, and a duration formatter. The methods are independent and share no state.
 */
package com.calnelor.elephant.image.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.entity.Image;

import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ImageUtils {

    /**
     * Returns null rather than an empty list for a null or empty array; each element goes through
     * GeneralUtil.asLong.
     */
    public static List<Long> asList(JSONArray array) {
        if (null == array || array.size() <= 0) {
            return null;
        }
        return array.stream().map(GeneralUtil::asLong).collect(Collectors.toList());
    }

    /**
     * Pads index to as many digits as size has. Example: size 120 gives a log10 of about 2.08, so
     * 3 digits, and index 5 becomes "005"; an index with more digits than that is printed in full.
     */
    public static String sequence(int index, int size) {
        int digits = (int) Math.log10(size) + 1;
        DecimalFormat format = new DecimalFormat(StringUtils.repeat("0", digits));
        return format.format(index);
    }

    /**
     * 获取网络图片文件大小
     * @param remoteUrl
     * @return 大小，单位B
     */
    public static long getImageSize(String remoteUrl) {
        // Reads the Content-Length header; URLConnection reports -1 when the length is unknown,
        // and any failure is logged and gives 0.
        try {
            // 通过HTTP URL访问图片
            URL url = new URL(remoteUrl);
            // 创建一个URLConnection对象
            URLConnection conn = url.openConnection();
            // 获取文件的大小（以字节为单位）
            return conn.getContentLength();
        } catch (Exception e) {
            // 处理异常
            log.error(e.getMessage(), e);
        }
        return 0;
    }

    public static String getImageUrl(Image image) {
        if (image == null) {
            return "";
        }
        // Prefers the local file URL and falls back to the handle URL, which is returned even when
        // it is empty.
        if (ValidatorUtil.isNotEmpty(image.getFileUrlLocal())) {
            return image.getFileUrlLocal();
        } else {
            return image.getFileUrlHandle();
        }
    }

    /**
     * 是否为base64
     * @param str
     * @return
     */
    public static boolean isBase64(String str) {
        // Round-trip test: the input must decode with the basic decoder, which throws on
        // characters outside its alphabet, and re-encoding the bytes must start with the input.
        if (ValidatorUtil.isEmpty(str)) {
            return false;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(str);
            return Base64.getEncoder().encodeToString(bytes).startsWith(str);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据图片的大小，给出缩放系数，范围0.25~0.8
     * @param imageSize
     * @return 系数
     */
    public static double getScaleRate(long imageSize) {
       // A size under 1 MiB gives 0.8, from 1 MiB up to but not including 20 MiB gives 0.5, and 20
       // MiB or more gives 0.25. Example: 5242880 bytes (5 MiB) gets 0.5, and the -1 or 0 size
       // from getImageSize gets 0.8.
       double scaleRate = 0.8;
       if (imageSize >= (long)1024 * 1024 && imageSize < (long)20 * 1024 * 1024) {
           scaleRate = 0.5;
       } else if (imageSize >= (long)20 * 1024 * 1024) {
           scaleRate = 0.25;
       }
       return scaleRate;
    }

    /**
     * 根据图片的大小，给出压缩系数，范围0.25~0.8
     * @param imageSize
     * @return
     */
    public static double getQualityRate(long imageSize) {
        // Uses the same thresholds and values as getScaleRate.
        double qualityRate = 0.8;
        if (imageSize >= (long)1024 * 1024 && imageSize < (long)20 * 1024 * 1024) {
            qualityRate = 0.5;
        } else if (imageSize >= (long)20 * 1024 * 1024) {
            qualityRate = 0.25;
        }
        return qualityRate;
    }

    /**
     * Falls back from userName to account.username, then to account.email; returns null when
     * userInfo or its account is missing.
     */
    public static String getUsername(JSONObject userInfo) {
        if (null == userInfo) {
            return null;
        }
        if (ValidatorUtil.isNotEmpty(userInfo.getString("userName"))) {
            return userInfo.getString("userName");
        }
        JSONObject account = userInfo.getJSONObject("account");
        if (null == account) {
            return null;
        }
        if (ValidatorUtil.isNotEmpty(account.getString("username"))) {
            return account.getString("username");
        }

        return account.getString("email");
    }

    /**
     * Splits seconds into hours, minutes and seconds and leaves out zero parts: 3725 gives 1时2分5秒,
     * 3600 gives 1时, and 0 gives an empty string.
     */
    public static String remainderTime(long seconds) {
        long hour = seconds/3600;
        long minute = seconds%3600/60;
        long second = seconds%60;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour).append("时");
        }
        if (minute > 0) {
            sb.append(minute).append("分");
        }

        if (second > 0) {
            sb.append(second).append("秒");
        }
        return sb.toString();
    }
}
