/*
 * Defines the message-queue listener codes, each with a description, and offers a strict lookup by
 * code plus the list of all codes.
 */
package com.calnelor.elephant.archives.core.mq.enums;

import com.calnelor.elephant.archives.core.business.enums.IEnumValue;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * mq监听枚举
 */
public enum ListenerEnum implements IEnumValue<String> {

    TEST("test","测试监听"),
    SIGNATURE("signature","签名"),
    SIGNATURESTATUS("signatureStatus","修改签名状态")

    ;

    private final String value;
    private final String desc;

    ListenerEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Checks each constant's value for an exact, case-sensitive match, e.g. "signature" yields
     * SIGNATURE; an unknown or null code matches nothing and raises BusinessException.
     */
    public static ListenerEnum fromValueAbsolute(String value) {
        return Arrays.stream(ListenerEnum.values())
                .filter(t -> t.getValue().equals(value))
                .findFirst()
                .orElseThrow(() -> new BusinessException("ListenerEnum没有配置value：" + value));
    }

    /**
     * Codes come in declaration order: test, signature, signatureStatus.
     */
    public static List<String> getValues(){
        return Arrays.stream(ListenerEnum.values()).map(t -> t.getValue()).collect(Collectors.toList());
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public String getDesc() {
        return desc;
    }
}
