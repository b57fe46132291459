/*
 * Copies selected fields from a source to a target using a set of BeanFieldCopy rules, either
 * between two maps keyed by field name or between two objects through reflective setter and getter
 * calls. Each rule names a getter field, a setter field and their two types. Equal types copy the
 * value directly. A String-to-BigDecimal pair is parsed and copied only when valid. The object
 * path also converts a Long to a Date. Any other type pairing is skipped.
 */
package com.calnelor.elephant.archives.core.business.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jodd.util.StringUtil;

import org.apache.commons.validator.routines.BigDecimalValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;

public class BeanFieldCopyTools {

    private static final Logger log = LoggerFactory.getLogger(BeanFieldCopyTools.class);

    /**
     * Matches an underscore plus the following word character, which humpToLine upper-cases in
     * place of the pair.
     */
    private static Pattern LINE_PATTERN = Pattern.compile("_(\\w)");

    private static String SET_PRE = "set_";
    private static String GET_PRE = "get_";

    public static void copyPropertiesOnMap(Map<String, Object> source, Map<String, Object> target, Set<BeanFieldCopy> fieldBeans)  throws BeansException {
        for (BeanFieldCopy fieldBean : fieldBeans) {
            // 字段类型相同，直接copy
            if(fieldBean.getSetterType().equals(fieldBean.getGetterType())) {
                // Equal types copy even a null or missing source value, putting null under the
                // setter name.
                target.put(fieldBean.getSetterName(), source.get(fieldBean.getGetterName()));
                continue;
            } else if (BigDecimal.class.equals(fieldBean.getSetterType()) && String.class.equals(fieldBean.getGetterType())) {  // setter为BigDecimal，getter为字符串，对getter值进行转换copy
                // A blank or unparsable amount leaves the target key as it was rather than writing
                // null.
                String amount = (String)source.get(fieldBean.getGetterName());
                if(StringUtil.isNotBlank(amount)) {
                    if(BigDecimalValidator.getInstance().isValid(amount)) {
                        target.put(fieldBean.getSetterName(), new BigDecimal(amount));
                    }
                }
            }

        }
    }

    public static void copyProperties(Object source, Object target, Set<BeanFieldCopy> fieldBeans) throws BeansException {
        for (BeanFieldCopy fieldBean : fieldBeans) {
            try {
                // Accessor names are built as "set_" or "get_" plus the field name, then passed
                // through humpToLine. For example, "amount_with_tax" becomes setAmountWithTax.
                // getDeclaredMethod only finds methods declared on the object's own class, not
                // inherited ones.
                Method targetMethod = target.getClass().getDeclaredMethod(humpToLine(SET_PRE + fieldBean.getSetterName()), fieldBean.getSetterType());
                Method sourceMethod = source.getClass().getDeclaredMethod(humpToLine(GET_PRE + fieldBean.getGetterName()));

                targetMethod.setAccessible(true);
                sourceMethod.setAccessible(true);

                // 字段类型相同，直接copy
                if(fieldBean.getSetterType().equals(fieldBean.getGetterType())) {
                    targetMethod.invoke(target, sourceMethod.invoke(source));
                    continue;
                } else if (Date.class.equals(fieldBean.getSetterType()) && Long.class.equals(fieldBean.getGetterType())) {  // 类型不同，转换后赋值
                    Long sourceValue = (Long) sourceMethod.invoke(source);
                    if(sourceValue != null) {
                        // The Long is treated as epoch milliseconds. A null source leaves the
                        // target field unchanged.
                        targetMethod.invoke(target, new Date(sourceValue));
                    }
                    continue;
                } else if (BigDecimal.class.equals(fieldBean.getSetterType()) && String.class.equals(fieldBean.getGetterType())) {  // setter为BigDecimal，getter为字符串，对getter值进行转换copy
                    String amount = (String) sourceMethod.invoke(source);
                    if(StringUtil.isNotBlank(amount) && BigDecimalValidator.getInstance().isValid(amount)) {
                        targetMethod.invoke(target, new BigDecimal(amount));
                    }
                }
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ex) {
                // Any other failure, such as a cast or invocation error, stops the whole copy and
                // is wrapped with the rule's field name.
                throw new FatalBeanException("Could not copy property '" + fieldBean.getFieldName() + "' from source to target", ex);
            }

        }
    }

    /**
     * 下划线写法转换驼峰写法
     * 参数 set_amount_with_tax  返回 setAmountWithTax
     *
     * @param param
     * @return String
     */
    public static String humpToLine(String param) {
        // Lower-casing first means any upper case in the input is lost except where an underscore
        // precedes a letter. For example, "SET_Amount" gives "setAmount".
        String str = param.toLowerCase();

        Matcher matcher = LINE_PATTERN.matcher(str);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            matcher.appendReplacement(sb, matcher.group(1).toUpperCase());
        }

        matcher.appendTail(sb);

        return sb.toString();
    }
}
