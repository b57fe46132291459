/*
 * Lists the kinds of parameter receive mapping (image, bill, ticket), each with a code and a
 * display name, and fromCode resolves a code string back to its constant.
 */
package com.calnelor.elephant.image.core.business.application.config.common.enums;

import java.util.stream.Stream;

public enum ReceiveFilterEnums {

    /**
     * 影像参数接收映射
     */
    IMAGE("image", "影像参数接收映射"),
    /**
     * 单据参数接收映射
     */
    BILL("bill", "单据参数接收映射"),
    /**
     * 单证参数映射
     */
    TICKET("ticket", "单证参数映射"),


    ;

    private String code;
    private String name;

    ReceiveFilterEnums(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static ReceiveFilterEnums fromCode(String code) {
        // Returns the first constant whose code equals the argument, so fromCode("bill") gives
        // BILL; any other value, null included, yields null.
        return Stream.of(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }


}
