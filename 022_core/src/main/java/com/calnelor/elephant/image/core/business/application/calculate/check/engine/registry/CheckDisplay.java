/*
 * Renders the display text for a check. It takes the template mapped to the code, or the default
 * text when the map lacks the code or maps it to an empty value. It then fills the template from
 * the check parameters and swaps ASCII semicolons for full-width ones.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.util.StringTemplateUtils;

import java.util.Map;

public class CheckDisplay {

    public static final String SEPARATOR = ";";
    public static final String SEPARATOR_CN = "；";

    public static String display(Map<String, String> displayTexts, String code, CheckParams checkParams, String defaultText) {
        String template = defaultText;
        if (ValidatorUtil.isNotEmpty(displayTexts) && displayTexts.containsKey(code)) {
            template = displayTexts.get(code);
        }
        if (ValidatorUtil.isEmpty(template)) {
            template = defaultText;
        }

        String result = StringTemplateUtils.renderString(template, checkParams.getParams());
        // A null render becomes an empty string. replaceAll reads ";" as a regex, which matches
        // only the literal semicolon.
        return result != null ? result.replaceAll(SEPARATOR, SEPARATOR_CN) : "";
    }
}
