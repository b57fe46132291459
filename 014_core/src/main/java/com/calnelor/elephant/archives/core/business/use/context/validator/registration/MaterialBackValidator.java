/*
 * Validates a physical-archive return registration. It runs the shared base checks and rejects
 * applications in the _0 status. It then indexes the resource rows by the same "typeCode:id" key
 * the base uses and checks the row of each requested archive. Rows with electronic borrow scope,
 * rows whose status differs from _2 and rows already in status _3 are all rejected.
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.registration;

import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroupEnum;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.ApplyStatus;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.entity.BorrowResource;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 功能描述：实物档案归还验证器
 */
@Component
public class MaterialBackValidator extends BaseValidator implements Validator<BorrowMaterialRecordEntity, ValidatorResult> {

    /**
     * Order 1 and group TWO are the values the validation framework uses to place this validator
     * among the others.
     */
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public int group() {
        return ValidatorGroupEnum.TWO.getValue();
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, BorrowMaterialRecordEntity entity) {

        // Must run first: it rejects unknown archives and fills the applyInfo and borrowResource
        // entries cast below.
        super.validator(context, entity);

        Map<String, Object> applyInfo = (Map<String, Object>) context.get("applyInfo");
        String applyStatus = applyInfo.get("status").toString();
        ValidateUtils.checkArgument(ApplyStatus._0.getCode().equals(applyStatus), "申请单状态错误");

        List<Map<String, Object>> borrowResources = (List<Map<String, Object>>) context.get("borrowResource");
        // On duplicate keys the merge keeps the later row (n), so when two rows share a type and
        // id only the last one is checked.
        Map<String, Map<String, Object>> borrowResourcesMap =
                borrowResources.stream().collect(Collectors.toMap(k -> {
                    ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(k.get("resource_type")));
                    return typeEnum.getArchivesType().getCode() + ":" + CommonTools.getLong(k.get("resource_id"));
                }, v -> v, (o, n) -> n));
        for (Archive archive : entity.getArchives()) {
            String key = archive.getType().getArchivesType().getCode() + ":" + archive.getId();
            // The base difference check already ensured every requested key has a row, so this
            // lookup finds data for each archive.
            Map<String, Object> data = borrowResourcesMap.get(key);
            BorrowResource borrowResource = BorrowResource.fromOQSMap(data);
            String archiveName = getArchiveNameDesc(archive);
            // Checks stop at the first failure, so an electronic-scope row reports that error
            // before any status message.
            ValidateUtils.checkArgument(BorrowScope.ELECTRONIC.getCode().equals(borrowResource.getBorrowScope()), archiveName + "电子借阅的档案不能归还!");
            ValidateUtils.checkArgument(!BorrowResourceStatus._2.getCode().equals(borrowResource.getResourceStatus()), archiveName + "未借出登记,不能归还");
            ValidateUtils.checkArgument(BorrowResourceStatus._3.getCode().equals(borrowResource.getResourceStatus()), archiveName + "已归还登记，请勿重复操作");
        }
        return ValidatorResult.DEFAULT;
    }
}
