/*
 * Status of a scan batch: code 0 while not yet committed and 1 once committed, each with a Chinese
 * label.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 扫描批次状态 (batch_status)
 */
public enum ImageBatchStatusEnum {
    UN_COMMITTED(0, "未提交"),
    COMMITTED(1, "已提交");

    private final Integer code;
    private final String name;

    ImageBatchStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
