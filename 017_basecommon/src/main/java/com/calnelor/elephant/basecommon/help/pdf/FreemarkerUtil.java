/*
 * Holds one FreeMarker Configuration, set up in the constructor to load UTF-8 templates from the
 * classpath, and renders a named template with a data map into a string.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import com.calnelor.elephant.basecommon.exception.ElephantException;

import freemarker.template.Configuration;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Freemarker模板渲染，模板放在classpath的 /templates 下
 */
@Component
public class FreemarkerUtil {

    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_31);

    public FreemarkerUtil() {
        configuration.setClassForTemplateLoading(FreemarkerUtil.class, "/templates");
        configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
    }

    public String printString(String templateName, Map<String, Object> data) {
        try (StringWriter writer = new StringWriter()) {
            // getTemplate loads and caches the template by name. A missing template or a rendering
            // error is rethrown as ElephantException naming the template.
            configuration.getTemplate(templateName).process(data, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new ElephantException("模板渲染失败：" + templateName, e);
        }
    }
}
