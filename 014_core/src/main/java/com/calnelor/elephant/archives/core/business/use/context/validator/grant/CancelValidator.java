/*
 * Checks a cancel-grant request before it runs. It loads the borrow resources named by the request
 * ids, and for each volume that the borrow service reports as not free, it rejects the cancel when
 * that volume still counts as borrowed under its own borrow apply. The loaded rows are stored in
 * the context under "cancelResources" for later steps to reuse.
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.grant;

import com.calnelor.elephant.archives.core.business.entity.BorrowCancelResourceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.validator.common.ValidatorDataSource;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * cancel grant validator
 * @description：CancelValidator
 */
@Component
public class CancelValidator extends ValidatorDataSource implements Validator<BorrowCancelResourceEntity, ValidatorResult> {

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, BorrowCancelResourceEntity entity) {

        // Rows come from the borrow service lookup by id list. An empty result means none of the
        // ids matched, and the request is rejected at once, so the loop below only runs on found
        // rows.
        List<Map<String, Object>> cancelResources = listBorrowResource(entity.getIds());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(cancelResources), "未查询到任何有效已授权文件");

        // 案卷仍在本借阅单下借阅中时不允许取消授权
        cancelResources.forEach(b -> {
            Long borrowId = CommonTools.getLong(b.get("borrow_id"));
            ArchivesTypeEnum resourceType = EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(b.get("resource_type")));
            // An Archive is rebuilt from each row's resource_id and resource type value so that it
            // can be passed to the borrow-state and count lookups.
            Archive archive = new Archive(CommonTools.getLong(b.get("resource_id")), resourceType.getValue());
            // Only volumes are checked here; rows of any other resource type pass straight through
            // and are still placed in the context.
            if (ArchivesTypeEnum.VOLUME.equals(resourceType) ){
                Either<String, Boolean> noBorrowedWithEither = isNoBorrowedWithEither(archive);
                // A Left carries the reason the volume is not free, and that text is reused in the
                // error. The count then decides: e.g. count 1 under this borrow id fails, while
                // count 0 passes.
                if (!noBorrowedWithEither.isRight()) {
                    int count = countBorrowedByBorrowId(borrowId, archive);
                    ValidateUtils.checkArgument(count > 0, "取消授权失败，失败原因：" + noBorrowedWithEither.getLeft());
                }
            }

        });

        context.put("cancelResources", cancelResources);
        return ValidatorResult.DEFAULT;
    }

}
