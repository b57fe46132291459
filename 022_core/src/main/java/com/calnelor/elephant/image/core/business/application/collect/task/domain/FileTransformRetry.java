package com.calnelor.elephant.image.core.business.application.collect.task.domain;

import java.io.Serializable;
import java.util.Date;
import lombok.Data;

/** Retry rule of one transform scene: how the next try is timed, its interval and the most tries (-1 no limit). */
@Data
public class FileTransformRetry implements Serializable {
    private Integer retryType;
    private Integer retryIntervalSecond;
    private Integer maxRetryCount;

    public enum RetryType {
        /** Every try waits the same interval. */
        FIXED(1),
        /** Each try waits one interval more than the one before. */
        INCREASE(2);

        private final int code;

        RetryType(int code) {
            this.code = code;
        }

        public static RetryType fromCode(Integer code) {
            for (RetryType type : values()) {
                // A null code matches no type. Testing it first avoids an unboxing
                // NullPointerException.
                if (code != null && type.code == code) {
                    return type;
                }
            }
            return null;
        }

        public Date nextTime(int retryCount, Integer intervalSecond) {
            // A null interval counts as zero, so the next try is due at once.
            long seconds = intervalSecond == null ? 0 : intervalSecond;
            if (this == INCREASE) {
                // Example: an interval of 10 with retryCount 2 waits 30 seconds under INCREASE,
                // while FIXED waits 10.
                seconds = seconds * (retryCount + 1);
            }
            // seconds is a long, so the millisecond product does not overflow int.
            return new Date(System.currentTimeMillis() + seconds * 1000);
        }
    }
}
