// Stand-in for the xplat alarm library (com.calnelor.xplatalarm), which is not served.
package com.calnelor.xplatalarm.content;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.util.DigestUtils;

/** The text of an exception alarm; notices with the same uid are the same alarm. */
public class ExceptionNotice {

    protected String project;
    protected final String traceId;
    protected final String methodName;
    protected final Object[] args;
    protected final Map<String, Object> details = new LinkedHashMap<>();
    private final Throwable exception;

    public ExceptionNotice(Throwable exception) {
        this(null, exception, null, null);
    }

    public ExceptionNotice(String traceId, Throwable exception, String methodName, Object[] args) {
        this.traceId = traceId;
        this.exception = exception;
        this.methodName = methodName;
        this.args = args;
    }

    public Throwable getException() {
        return exception;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public ExceptionNotice detail(String name, Object value) {
        details.put(name, value);
        return this;
    }

    public String createText() {
        StringBuilder text = new StringBuilder("[exception alarm]\r\n");
        text.append("appName：").append(project).append("\r\n");
        text.append("traceId：").append(traceId).append("\r\n");
        if (methodName != null) {
            text.append("method：").append(methodName).append("\r\n");
        }
        if (args != null) {
            text.append("args：").append(Arrays.deepToString(args)).append("\r\n");
        }
        details.forEach((name, value) -> text.append(name).append("：").append(value).append("\r\n"));
        text.append("exception：").append(ExceptionUtils.getStackTrace(exception));
        return text.toString();
    }

    /** Same exception class and message at the same method give the same uid. */
    protected String calUid() {
        String key = methodName + "|" + exception.getClass().getName() + "|" + exception.getMessage();
        return DigestUtils.md5DigestAsHex(key.getBytes());
    }

    public String getUid() {
        return calUid();
    }
}
