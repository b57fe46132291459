/*
 * Renders notification email bodies for the two notice kinds. Each constant picks its template
 * text, preferring the tenant's template from BillNoticeConfig and otherwise loading a bundled
 * classpath file named after the constant's value. It then renders that text with Jetbrick against
 * the caller's holder map. The two private static helpers locate the bundled file and read it into
 * a string.
 */
package com.calnelor.elephant.image.core.business.application.config.common.enums;

import com.google.common.io.CharStreams;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillNoticeConfig;
import com.calnelor.general.utils.EnumValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jetbrick.template.JetEngine;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通知类型枚举
 *
 */

public enum NoticeTypeEnum implements EnumValue {
    RECEIVE("email_receive") {
        @Override
        public String getTemplate(BillNoticeConfig config, Map<String, Object> holder) {
            String content;
            // isBlank counts null, empty and whitespace-only values as unset, so a blank receive
            // template falls back to /template/email_receive.tpl.
            if (StringUtils.isBlank(config.getContentReceiveTpl())) {
                content = asString(getResourceAsStream("/template/" + RECEIVE.value + ".tpl"));
            } else {
                content = config.getContentReceiveTpl();
            }
            StringWriter out = new StringWriter();
            // A new engine is created on every call, and render writes its output into the
            // StringWriter whose text is returned.
            JetEngine.create().createTemplate(content).render(holder, out);
            return out.toString();
        }
    },

    /**
     * 对账提醒
     */
    COMPARE("email_compare") {
        @Override
        public String getTemplate(BillNoticeConfig config, Map<String, Object> holder) {
            String content;
            if (StringUtils.isBlank(config.getContentCompareTpl())) {
                content = asString(getResourceAsStream("/template/" + COMPARE.value + ".tpl"));
            } else {
                content = config.getContentCompareTpl();
            }
            StringWriter out = new StringWriter();
            JetEngine.create().createTemplate(content).render(holder, out);
            return out.toString();
        }
    };

    private static final Logger log = LoggerFactory.getLogger(NoticeTypeEnum.class);

    private final String value;

    NoticeTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Each constant implements this with its own config getter and its own default template file.
     */
    public abstract String getTemplate(BillNoticeConfig config, Map<String, Object> holder);

    private static InputStream getResourceAsStream(String resource) {
        final InputStream inputStream = NoticeTypeEnum.class.getResourceAsStream(resource);
        // The class-relative lookup runs first, and the class loader lookup is tried only when
        // that one returns null.
        return null == inputStream ? NoticeTypeEnum.class.getClassLoader().getResourceAsStream(resource) : inputStream;
    }

    private static String asString(InputStream is) {
        try {
            // Decodes the whole stream as UTF-8; on an IOException the error is logged and null is
            // returned instead of content.
            return CharStreams.toString(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("", e);
            return null;
        }
    }

    @Override
    public String getValue() {
        return value;
    }
}
