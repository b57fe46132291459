package com.calnelor.elephant.image.core.business.application.calculate.check;

import lombok.Builder;
import lombok.Data;

/** One step of a check run: which check, its group, whether it passed, with what type and message, and its time in nanoseconds. */
@Data
@Builder
public class PathLog {
    private String checkCode;
    private String name;
    private String group;
    /**
     * Primitive boolean, so Lombok generates isPass() rather than getPass().
     */
    private boolean pass;
    private String type;
    private String message;
    private long nanoTime;
}
