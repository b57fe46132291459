package com.calnelor.elephant.basecommon.help;

/**
 * 名称转换
 */
public class NameUtils {

    /**
     * 首字母小写的小驼峰名：下划线名先转驼峰。例如 "custody_form_type" 得 "custodyFormType"，"CompareX" 得 "compareX"
     */
    public static String firstLowerName(String name) {
        String camel = name == null || name.isEmpty() ? name : cameName(name);
        return camel == null || camel.isEmpty() ? camel : Character.toLowerCase(camel.charAt(0)) + camel.substring(1);
    }

    /**
     * 下划线转小驼峰：首段不变，其后每段首字母大写。例如 "dict_code" 得 "dictCode"，"compare_ticketInvoice" 得 "compareTicketInvoice"
     */
    public static String cameName(String name) {
        StringBuilder builder = new StringBuilder();
        for (String part : StringHelp.safeToString(name).split("_")) {
            if (!part.isEmpty()) {
                builder.append(builder.length() == 0 ? part.charAt(0) : Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return builder.toString();
    }
}
