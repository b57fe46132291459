/*
 * Operation types recorded for a bill, each an integer code from 1 to 4 with a Chinese label:
 * push, delete, delete image and interface retry.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 单据操作类型 (operation_type)
 */
public enum BillOperationTypeEnum {
    PUSH(1, "推送"),
    DELETE(2, "删除"),
    IMAGE_DATELTE(3, "删除影像"),
    API_RETRY(4, "接口重试");

    private final Integer code;
    private final String name;

    BillOperationTypeEnum(Integer code, String name) {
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
