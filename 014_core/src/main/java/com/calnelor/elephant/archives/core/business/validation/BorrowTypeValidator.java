/*
 * Bean Validation check for Integer fields with the BorrowType constraint; null passes, and any
 * other value must resolve to a BorrowTypeEnum constant through EnumUtil.fromValue.
 */
package com.calnelor.elephant.archives.core.business.validation;

import com.calnelor.elephant.archives.core.business.enums.BorrowTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.validation.constraints.BorrowType;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 借阅类型校验
 *
 */
public class BorrowTypeValidator  implements ConstraintValidator<BorrowType, Integer> {

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext constraintValidatorContext) {
        // Null is valid here, so presence must be enforced by a separate constraint.
        if(null==value){
            return true;
        }
        return null!= EnumUtil.fromValue(BorrowTypeEnum.class,value);
    }
}
