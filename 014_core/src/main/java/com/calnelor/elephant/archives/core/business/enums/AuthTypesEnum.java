/*
 * Numbers the kinds of access an authorization can carry, codes 0 to 5, each with a Chinese label:
 * watermark off or on, downloading, printing, and lending the physical original.
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 授权类型枚举
 */
public enum AuthTypesEnum implements IEnumValue<Integer> {
    /**
     * 0 -- 无水印;1 -- 有水印
     */
    NO_WATER(0, "无水印"),
    WATER(1, "有水印"),

    DOWNLOAD_SOURCE(2, "下载源文件"),
    DOWNLOAD_IMG(3, "下载图像"),
    PRINT(4, "打印"),
    MATERIAL_SOURCE(5, "借阅实物原件"),
    ;
    private final Integer value;
    private final String name;

    AuthTypesEnum(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
