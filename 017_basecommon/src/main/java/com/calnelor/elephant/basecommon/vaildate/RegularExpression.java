/*
 * Checks whether a string holds a given substring at a fixed position, and whether it fits the
 * length and character patterns of several courier tracking numbers. Each courier method first
 * tests one fixed length and only then runs its regex through Pattern.matches. Pattern.matches
 * must match the whole string, so even unanchored patterns cover every character. A null value
 * throws NullPointerException in the courier methods and in isNumber, while isPartLetter returns
 * false.
 */
package com.calnelor.elephant.basecommon.vaildate;

import java.util.regex.Pattern;

/**
 * 正则表达式校验
 */
public class RegularExpression {

    /**
     * 校验文本是否满足条件
     *
     * @param start  截取开始
     * @param end    截取结束
     * @param letter 检验字符
     * @param value  校验值
     * @return
     */
    public Boolean isPartLetter(int start, int end, String letter, String value) {
        // ValidatorUtil.isEmpty counts null, an empty string and "-" as empty. Otherwise substring
        // throws StringIndexOutOfBoundsException when start or end lies outside the value.
        if (ValidatorUtil.isEmpty(value)) {
            return false;
        }
        Boolean bool = value.substring(start, end).equals(letter);
        if (bool) {
            return true;
        }
        return false;
    }

    /**
     * EMS正则 13位校验（2位字母+9位数字+2位字母）
     */
    public boolean isEMS(String value) {
        // Example: "AB123456789CD" has 13 characters made of two letters, nine digits and two
        // letters, so it matches.
        if (value.length() == 13) {
            String regex = "^[A-Za-z]{2}[0-9]{9}[A-Za-z]{2}$";
            return Pattern.matches(regex, value);
        }
        return false;
    }

    /**
     * 韵达正则 13位校验（10、12、19开头+11位数字）
     */
    public boolean isYunDa(String value) {
        if (value.length() == 13) {
            // Example: "1012345678901" starts with 10 and has eleven more digits, so it matches; a
            // 13-digit value starting with 11 does not.
            String regex = "^(10|12|19)[0-9]{11}$";
            return Pattern.matches(regex, value);
        }
        return false;
    }

    /**
     * 汇通正则 13位校验（ 0，B，H开头 + 12位数字）
     */
    public boolean isHuiTong(String value) {
        if (value.length() == 13) {
            String regex = "^(0|B|H)[0-9]{12}$";
            return Pattern.matches(regex, value);
        }
        return false;
    }


    /**
     * 顺丰正则 12位校验
     */
    public boolean isShunFeng(String value) {
        if (value.length() == 12) {
            String regex = "(010|022|023|021|311|310|319|312|313|314|315|335|317|316|318|591|592|598|594|595|596|599|593|597|791|798|530|792|793|794|795|796|797|799|531|532|533|534|535|536|537|538|539|351|352|353|354|355|356|357|358|359|||||||||||||||||||||||||||||||||||||)[0-9]+";
            return Pattern.matches(regex, value);
        }
        return false;
    }

    /**
     * 速尔正则 12位校验
     */
    public boolean isSuEr(String value) {
        if (value.length() == 12) {
            // Any twelve digits pass, so a value that isZhongTong accepts, such as "600000000000",
            // passes here too.
            String regex = "^[0-9]{12}$";
            return Pattern.matches(regex, value);
        }
        return false;
    }

    /**
     * 中通正则 12位校验
     */
    public boolean isZhongTong(String value) {
        if (value.length() == 12) {
            // A leading 6, 010 or 2008 is followed by enough digits to reach 12 characters in
            // total.
            String regex = "^(2008|6|010)[0-9]+$";
            return Pattern.matches(regex, value);
        }
        return false;
    }


    /**
     * 申通正则 12位校验
     */
    public boolean isShongTong(String value) {
        if (value.length() == 12) {
            String regex = "(268|368|58)[0-9]+";
            return Pattern.matches(regex, value);
        }
        return false;
    }


    /**
     * 圆通正则 10位校验
     */
    public boolean isYuanTong(String value) {
        if (value.length() == 10) {
            // After the first character, letters are allowed as well as digits.
            String regex = "(1|2|6|8|D|V)[0-9A-Za-z]+";
            return Pattern.matches(regex, value);
        }
        return false;
    }

    /**
     * 宅急送正则 10位校验
     */
    public boolean isZaiJiSong(String value) {
        if (value.length() == 10) {
            String regex = "(7|6|5)[0-9]+";
            return Pattern.matches(regex, value);
        }
        return false;
    }


    /**
     * 天天
     */
    public boolean isTianTian(String value) {
        if (value.length() == 14) {
            String regex = "(00|6|5)[0-9]+";
            return Pattern.matches(regex, value);
        }
        return false;
    }


    /**
     * 德邦 8位校验
     */
    public boolean isDeBang(String value) {
        if (value.length() == 8) {
            String regex = "(1|2)[0-9]+";
            return Pattern.matches(regex, value);
        }
        return false;
    }


    /**
     * 是否是数字类型
     *
     * @param value
     * @return
     */
    public static boolean isNumber(String value) {
        // An empty string fails because at least one digit is required.
        String regex = "[0-9]+";
        return Pattern.matches(regex, value);
    }

}
