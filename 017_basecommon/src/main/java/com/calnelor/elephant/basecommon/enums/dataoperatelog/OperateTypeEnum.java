/*
 * Kinds of data operation for the operation log, with insert, update and delete coded 1 to 3.
 */
package com.calnelor.elephant.basecommon.enums.dataoperatelog;

/**
 * 数据操作类型
 */
public enum OperateTypeEnum {
    INSERT(1, "新增"),
    UPDATE(2, "修改"),
    DELETE(3, "删除");

    private Integer code;
    private String name;

    OperateTypeEnum(Integer code, String name) {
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
