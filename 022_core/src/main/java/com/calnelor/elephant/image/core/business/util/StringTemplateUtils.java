/*
 * Renders template text with a parameter map through FreeMarker, parsing the text again on each
 * call against one shared configuration.
 */
package com.calnelor.elephant.image.core.business.util;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.Map;

/**
 * Renders a FreeMarker template given as text, such as a check's display message.
 */
public class StringTemplateUtils {

    /**
     * The version constant fixes which FreeMarker defaults apply.
     */
    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);

    public static String renderString(String template, Map<String, Object> params) {
        try (StringWriter writer = new StringWriter()) {
            new Template("template", template, CONFIGURATION).process(params, writer);
            return writer.toString();
        } catch (Exception e) {
            // Parse failures and render failures both come back as IllegalArgumentException, with
            // the template text in the message.
            throw new IllegalArgumentException("模板渲染失败：" + template, e);
        }
    }
}
