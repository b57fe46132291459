/*
 * String helpers for file URLs: one pulls out a file name ending in pdf, xml or ofd, and one
 * encodes spaces as %20.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularUtils {

    private static String suffixes = "pdf|xml|ofd";


    /**
     * Returns the last match of word characters, a dot and one of the suffixes, or an empty
     * string; e.g. "/a/my-inv.pdf" yields "inv.pdf" because the hyphen is not a word character.
     */
    public static String getFileName(String url) {
        Pattern pattern = Pattern.compile("[\\w]+[\\.](" + suffixes + ")");
        Matcher mc = pattern.matcher(url);
        String fileName = "";
        while (mc.find()) {
            fileName = mc.group();
        }
        return fileName;
    }

    //文件URL上包含空格进行转换
    public static String replaceBlankSpace(String str){
        // Input that ValidatorUtil does not report as non-empty, or that has no space, comes back
        // unchanged.
        if(ValidatorUtil.isNotEmpty(str) && str.contains(" ")){
            str = str.replaceAll(" ", "%20");
        }
        return str;
    }


}
