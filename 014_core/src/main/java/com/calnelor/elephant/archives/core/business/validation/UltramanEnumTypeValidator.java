/*
 * Bean Validation check for String fields with the UltramanEnumType constraint. Blank strings and
 * the literal "-99999" pass, and any other string must match a code of the annotation's enumClass
 * through EnumUtil.fromCode. The default message is replaced by the field name, then 枚举项：, then
 * the printed enum.
 */
package com.calnelor.elephant.archives.core.business.validation;

import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.UltramanUtils;
import com.calnelor.elephant.archives.core.business.validation.constraints.UltramanEnumType;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.engine.path.PathImpl;

public class UltramanEnumTypeValidator implements ConstraintValidator<UltramanEnumType, String> {

    /**
     * Stored in initialize so that isValid can read enumClass and fieldName.
     */
    private UltramanEnumType ultramanEnumType;

    @Override
    public void initialize(UltramanEnumType ultramanEnumType) {
        this.ultramanEnumType = ultramanEnumType;
    }

    @Override
    public boolean isValid(String s, ConstraintValidatorContext constraintValidatorContext) {
        if (StringUtils.isBlank(s)) {
            return true;
        }

        // sentinel value is always accepted
        if ("-99999".equals(s)) {
            return true;
        }

        // The custom message is built on every checked value, but it only surfaces when the lookup
        // below fails. A blank fieldName falls back to the leaf node name of basePath.
        constraintValidatorContext.disableDefaultConstraintViolation();
        constraintValidatorContext.buildConstraintViolationWithTemplate(StringUtils.defaultIfBlank(ultramanEnumType.fieldName(),
            ((PathImpl)CommonTools.getProperty(constraintValidatorContext, "basePath")).getLeafNode().getName()) + " 枚举项：" + UltramanUtils.printEnum(ultramanEnumType.enumClass())).addConstraintViolation();

        return null != EnumUtil.fromCode(ultramanEnumType.enumClass(), s);
    }
}
