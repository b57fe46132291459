package com.calnelor.elephant.basecommon.help;

/**
 * 名称转换
 */
public class NameUtils {

    /**
     * 首字母小写
     */
    public static String firstLowerName(String name) {
        return name == null || name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * 下划线转驼峰，每段首字母大写，其余不变。例如 "compare_ticketInvoice" 得 "CompareTicketInvoice"
     */
    public static String cameName(String name) {
        StringBuilder builder = new StringBuilder();
        for (String part : StringHelp.safeToString(name).split("_")) {
            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return builder.toString();
    }
}
