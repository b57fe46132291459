/*
 * Bean Validation check for Integer fields with the BorrowFileType constraint, accepting null or
 * any value that EnumUtil.fromValue maps to a BorrowFileTypeEnum constant.
 */
package com.calnelor.elephant.archives.core.business.validation;

import com.calnelor.elephant.archives.core.business.enums.BorrowFileTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.validation.constraints.BorrowFileType;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 借阅文件类型校验
 *
 */
public class BorrowFileTypeValidator implements ConstraintValidator<BorrowFileType, Integer> {
    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext constraintValidatorContext) {
        if(null==value){
            return true;
        }
        // A null lookup result means no BorrowFileTypeEnum constant has this value, which fails
        // the constraint.
        return null!= EnumUtil.fromValue(BorrowFileTypeEnum.class,value);
    }
}
