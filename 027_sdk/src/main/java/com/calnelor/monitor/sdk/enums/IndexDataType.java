/*
 * Lists the index key kinds a monitor point can carry, each with a string code that SdkUtil.create
 * also reads as an event property name.
 */
package com.calnelor.monitor.sdk.enums;

import java.util.stream.Stream;

public enum IndexDataType {
    INVOICE("invoice", "发票"),
    PID("pid", "预制发票"),
    SERIAL_NO("serialNo", "序列号"),
    IMAGE_ID("imageId", "影像ID"),
    BIZ_ORDER("bizOrder", "业务单"),
    BATCH_NO("batchNo", "批次号"),
    SQS_ID("sqsId", "SQSID"),
    MSG_ID("msgId", "属地消息ID");

    private final String code;
    private final String desc;

    IndexDataType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans the constants in order and returns the first whose code equals the argument exactly;
     * an unknown or null code gives null.
     */
    public static IndexDataType fromCode(String code) {
        return Stream.of(IndexDataType.values()).filter(type -> type.getCode().equals(code))
                .findFirst().orElse(null);
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
