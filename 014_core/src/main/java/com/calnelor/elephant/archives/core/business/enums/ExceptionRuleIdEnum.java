/*
 * Identifies the two archive exception rules by a Long id (10001, 10002), a snake-case code and a
 * Chinese name.
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 档案异常规则编号
 */
public enum ExceptionRuleIdEnum implements IEnumValue<Long>{
    INNER_NOT_HAS_RELATION(10001L,"inner_not_has_relation","关系未挂接"),
    INNER_FILE_ERROR(10002L,"inner_file_error","文件加密转储失败");

    private final Long value;
    /**
     * String key, separate from the Long value that EnumUtil.fromValue and isValueEquals compare.
     */
    private final String code;
    private final String name;

    private ExceptionRuleIdEnum(Long value, String code, String name){
        this.value = value;
        this.code = code;
        this.name = name;
    }

    @Override
    public Long getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
