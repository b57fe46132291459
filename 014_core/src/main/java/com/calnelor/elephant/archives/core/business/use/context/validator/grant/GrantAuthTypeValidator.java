/*
 * Rejects a grant request whose auth types include both the watermark and the no-watermark option,
 * because the two exclude each other; any other combination passes unchanged.
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.grant;

import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.enums.AuthTypesEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.use.context.validator.common.ValidatorDataSource;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;

import java.util.Arrays;

import org.springframework.stereotype.Component;

/**
 * grant auth type validator
 * @description：GrantAuthTypeValidator
 */
@Component
public class GrantAuthTypeValidator extends ValidatorDataSource implements Validator<BorrowGrantResourceEntity, ValidatorResult> {

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, BorrowGrantResourceEntity request) {

        // Counts the requested auth type values that map to WATER or NO_WATER. For example,
        // [WATER, NO_WATER] gives 2 and fails, and [WATER, other] gives 1 and passes. A repeated
        // value such as [WATER, WATER] also counts 2 and fails.
        long count = request.getAuthTypes().stream().filter(authType -> Arrays.asList(AuthTypesEnum.NO_WATER, AuthTypesEnum.WATER)
                .contains(EnumUtil.fromValue(AuthTypesEnum.class, authType))).count();
        ValidateUtils.checkArgument(count > 1, "有水印和无水印不能同时勾选");
        return ValidatorResult.DEFAULT;
    }

}
