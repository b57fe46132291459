/*
 * Bean Validation check for Integer fields carrying the ArchivesType constraint: a value passes
 * when it is null or when EnumUtil.fromValue finds a matching ArchivesTypeEnum constant.
 */
package com.calnelor.elephant.archives.core.business.validation;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.validation.constraints.ArchivesType;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 档案类型校验
 *
 */
public class ArchivesTypeValidator implements ConstraintValidator<ArchivesType, Integer> {
    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext constraintValidatorContext) {
        // Null counts as valid, so requiring a value is left to other constraints.
        if(null==value){
            return true;
        }
        return null!= EnumUtil.fromValue(ArchivesTypeEnum.class,value);
    }
}
