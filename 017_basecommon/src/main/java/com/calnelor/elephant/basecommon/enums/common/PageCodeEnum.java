/*
 * Pairs each page's code string with its display label, and fromCode maps a code string back to
 * its constant.
 */
package com.calnelor.elephant.basecommon.enums.common;

import java.util.stream.Stream;

public enum PageCodeEnum {
    SCAN("scan", "影像采集"),
    ADVANCE_PAYMENT("advancePayment", "预付款"),
    PERSON_TICKET("personTicket", "个人单证池"),
    SCAN_DETAIL("scanDetail", "影像详情"),
    DOCUMENT_SIGN("documentSign", "单证签收"),
    SCAN_MANAGE("scanManage", "校验岗影像采集"),
    SCAN_GROUP("scanGroup", "影像采集小组"),
    SCAN_CHECK("scanCheck", "新校验岗"),
    COMPANY_TICKET("companyTicket", "公共单证池"),
    BACK_TICKET("backTicket", "退回代办"),
    RE_UPLOAD("reUpload", "重新推送"),
    TODO_TASK("todoTask", "待办任务"),
    BILL_OPERATION_LOG("billOperationLog", "单据操作日志"),
    ALL_TICKET("allTicket", "单证影像"),
    ALL_COVER("allCover", "封面影像"),
    COVER_PRINT("coverPrint", "封面打印"),
    IMAGE_CONFIRM("imageConfirm", "影像确认"),
    /**
     * The lone semicolon closes the constant list so that fields and methods can follow.
     */
    ;

    /**
     * Set only by the constructor and never reassigned afterwards.
     */
    private String code;
    private String name;

    PageCodeEnum(final String code, final String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans values() in declaration order; since every code differs, at most one constant matches,
     * and an unknown or null code yields null rather than throwing.
     */
    public static PageCodeEnum fromCode(final String code) {
        return Stream.of(PageCodeEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
