/*
 * Confirms that every archive in a grant request exists. The requested archives are grouped by
 * type, and each group is looked up through the archive service that ArchiveContext picks for that
 * type. A mismatch between requested and found counts rejects the request. The found rows, keyed
 * by type, are placed in the context as "archiveMap" for later steps.
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.grant;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.validator.common.ValidatorDataSource;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;

import io.tordenor.web.utils.SpringContextUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * grant security
 * @description：GrantSecurityValidator
 */
@Component
public class GrantSecurityValidator extends ValidatorDataSource implements Validator<BorrowGrantResourceEntity, ValidatorResult> {

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, BorrowGrantResourceEntity request) {
        ArchiveContext archiveContext = SpringContextUtil.getBean(ArchiveContext.class);
        // Grouping by type lets a single listArchive call cover all ids of one type instead of one
        // lookup per archive.
        Map<ArchivesTypeEnum, List<Archive>> requestArchivesGroup = request.getArchives().stream().collect(Collectors.groupingBy(Archive::getType));
        Map<ArchivesTypeEnum, List<Map<String, Object>>> archiveMap = Maps.newHashMap();

        requestArchivesGroup.forEach((type, v) -> {
            List<Long> archiveIds = v.stream().map(Archive::getId).collect(Collectors.toList());
            List<Map<String, Object>> archives = archiveContext.choose(type).listArchive(archiveIds);
            // Sizes are compared rather than ids, so a missing id shows up as a shortfall. For
            // example, 3 requested ids with 2 rows returned rejects the whole request and names
            // the type in the message.
            ValidateUtils.checkArgument(archiveIds.size() != archives.size(), "授权的" + type.getName() + "档案无效");
            archiveMap.put(type, archives);
        });

        // The map is stored only after every type group has passed, so a rejected request leaves
        // no archiveMap behind.
        context.put("archiveMap", archiveMap);
        return ValidatorResult.DEFAULT;
    }

}
