/*
 * Shared precondition checks for physical borrow registration. It loads the borrow application and
 * its authorised resource rows by borrow id, then confirms that every requested archive is among
 * those rows, still exists and carries physical-original borrowing rights. Once every check
 * passes, it stores the application and the rows in the context under "applyInfo" and
 * "borrowResource". Subclasses call validator first and read those two keys afterwards.
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.registration;

import com.google.common.collect.Sets;
import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.AuthTypesEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.validator.common.ValidatorDataSource;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephantarchives.dict.MaterialSituation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class BaseValidator extends ValidatorDataSource {


    /**
     * Each ValidateUtils.checkArgument here aborts when its condition is true, so every line
     * states the failing case; the two context puts at the end are reached only after all checks
     * pass.
     */
    protected void validator(ValidatorContext context, BorrowMaterialRecordEntity entity) {
        Map<String, Object> applyInfo = getBorrowApply(entity.getBorrowId());
        ValidateUtils.checkArgument(MapUtils.isEmpty(applyInfo), "借阅申请Id无效");


        // Rows are fetched only for the requested archives, and an empty result rejects the whole
        // request before any per-archive comparison.
        List<Map<String, Object>> borrowResources = listBorrowResource(entity.getBorrowId(), entity.getArchives());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(borrowResources), "未查询到任何有效授权文件");

        // Both sides are reduced to "typeCode:id" strings so archives compare by type and id
        // together; for example an archive with id 42 whose type maps to code C becomes "C:42",
        // and the same id under two types gives two distinct keys.
        Set<String> reqSet = entity.getArchives().stream().map(p -> {
            Integer resourceType = p.getType().getValue();
            ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, resourceType);
            return typeEnum.getArchivesType().getCode() + ":" + p.getId();
        }).collect(Collectors.toSet());

        Set<String> relationSet = borrowResources.stream().map(p -> {
            Integer resourceType = CommonTools.getInteger(p.get("resource_type"));
            ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, resourceType);
            return typeEnum.getArchivesType().getCode() + ":" + CommonTools.getLong(p.get("resource_id"));
        }).collect(Collectors.toSet());

        // The difference keeps requested keys with no matching resource row; surplus resource rows
        // are ignored, and the error lists every missing key at once.
        Sets.SetView view = Sets.difference(reqSet, relationSet);
        ValidateUtils.checkArgument(CollectionUtils.isNotEmpty(view), "档案[类型:编号]" + view.toString() + "不存在");

        // Each row must still resolve to an existing archive, must not carry the _0 material
        // situation, and its auth_types string must contain the MATERIAL_SOURCE value, tested as a
        // plain substring.
        borrowResources.forEach(map -> {
            Integer resourceType = CommonTools.getInteger(map.get("resource_type"));
            Long resourceId = CommonTools.getLong(map.get("resource_id"));
            String materialSituation = CommonTools.getString(map.get("material_situation"));
            String authTypes = CommonTools.getString(map.get("auth_types"));
            int archiveCount = super.countArchive(new Archive(resourceId, resourceType));
            ValidateUtils.checkArgument(archiveCount == 0, "档案:" + resourceId + "不存在");

            ValidateUtils.checkArgument(StringUtils.isNotBlank(materialSituation) && MaterialSituation._0.getCode().equals(materialSituation), "非实物文件不允许借出或归还");
            ValidateUtils.checkArgument(!authTypes.contains(AuthTypesEnum.MATERIAL_SOURCE.getValue().toString()), "档案无借阅实物原件权限");
        });
        // Subclasses cast these entries back to a Map and a List of maps, so these keys and value
        // types must stay in step with them.
        context.put("applyInfo", applyInfo);
        context.put("borrowResource", borrowResources);
    }


}
