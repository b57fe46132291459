/*
 * Loads the borrow apply for a grant request, limited to the current user's org ids through the
 * inherited lookup. It refuses the grant when the apply is missing or its end time has passed. The
 * loaded apply is stored in the context under "borrowApply" for later validators.
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.grant;

import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.use.context.validator.common.ValidatorDataSource;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

/**
 * grant borrow apply validator
 * @description：GrantBorrowApplyValidator
 */
@Component
public class GrantBorrowApplyValidator extends ValidatorDataSource implements Validator<BorrowGrantResourceEntity, ValidatorResult> {

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, BorrowGrantResourceEntity request) {

        Map<String, Object> borrowApplyInfo = getBorrowApply(request.getBorrowId());
        ValidateUtils.checkArgument(MapUtils.isEmpty(borrowApplyInfo), "借阅申请单:" + request.getBorrowId() + "无效");

        // apply_end_time is read as a long and converted with DateUtil. The empty-map check above
        // must come first, because it guards this read.
        LocalDateTime endTime = DateUtil.asLocalDateTime(CommonTools.getLong(borrowApplyInfo.get("apply_end_time")));
        // The check fails only when now is strictly after the end time, so a grant at exactly the
        // end time still passes.
        ValidateUtils.checkArgument(LocalDateTime.now().compareTo(endTime) > 0, "借阅时间已过的申请单不能授权");

        context.put("borrowApply", borrowApplyInfo);
        return ValidatorResult.DEFAULT;
    }

}
