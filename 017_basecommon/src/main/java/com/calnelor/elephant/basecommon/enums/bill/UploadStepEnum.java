/*
 * Orders upload steps by code: DEFAULT (0), then five destination steps (1 to 5), then FINISHED
 * (99). fromCode finds the constant for a stored step code.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum UploadStepEnum {
    DEFAULT(0,"待发送"),
    SHARE_POINT(1,"sharePoint"),
    PURCHASER(2,"进项"),
    SAP(3,"SAP"),
    EPM(4,"EPM"),
    MK(5,"MK"),
    FINISHED(99,"已完成");


    /**
     * Builds a new array of the five intermediate step codes, {1, 2, 3, 4, 5}, leaving out 0 and
     * 99. Each call returns a fresh array, so a caller that changes it does not affect other
     * callers.
     */
    public static Integer[] failStep(){
        return new Integer[]{SHARE_POINT.code,PURCHASER.code,SAP.code, EPM.code, MK.code};
    }


    private Integer code;

    private String name;

    UploadStepEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static UploadStepEnum fromCode(Integer code){
        return Stream.of(UploadStepEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
