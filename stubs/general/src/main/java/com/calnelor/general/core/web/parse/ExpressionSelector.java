// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.web.parse;

import java.io.StringWriter;

import jetbrick.template.JetEngine;

/** The template languages on offer. */
public enum ExpressionSelector {
    JET(new ExpressionParser() {
        private final JetEngine engine = JetEngine.create();

        @Override
        public String parse(String template, java.util.Map<String, Object> data) {
            StringWriter out = new StringWriter();
            engine.createTemplate(template).render(data, out);
            return out.toString();
        }
    });

    private final ExpressionParser parser;

    ExpressionSelector(ExpressionParser parser) {
        this.parser = parser;
    }

    public ExpressionParser getParser() {
        return parser;
    }
}
