/*
 * Checks a request to put volumes into storage. It reuses the base lookups, then applies two
 * rules: no volume may already be stored, and every volume's organization must be linked to the
 * chosen warehouse location.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator;

import com.calnelor.elephant.archives.core.business.location.context.service.StorageLocationService;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VoucherRepository;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.LocationOrg;
import com.calnelor.elephantarchives.metadata.EntityMeta;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * 分册入库
 */
@Component
public class VolumeStorageValidator extends VolumeBaseValidator implements Validator<VolumeStorageDto, ValidatorResult> {

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, VolumeStorageDto entity) {
        super.validator(context, entity);
        // This key is filled by super.validator just above, so the cast depends on that call
        // coming first.
        List<Map<String, Object>> volumes = (List<Map<String, Object>>) context.get("volumes");
        // Reads the "status" column as a string and compares it with the stored-status code. Each
        // volume is tested, and the message says an already stored volume cannot be stored again.
        volumes.forEach(volume -> ValidateUtils.checkArgument(!VolumeStorageStatus._1.getCode().equals(CommonTools.getString(volume.get("status"))), "已入库分册不允许重复入库"));

        SystemConfigRepository systemConfigRepository = SpringContextUtils.getBean(SystemConfigRepository.class);
        VoucherRepository voucherRepository = SpringContextUtils.getBean(VoucherRepository.class);
        VolumeRepository volumeRepository = SpringContextUtils.getBean(VolumeRepository.class);

        StorageLocationService locationService = SpringContextUtils.getBean(StorageLocationService.class);
        List<LocationOrg> orgList = locationService.findLocationOrgById(entity.getWarehouseId(), entity.getLocationId());
        // A location with no organization links is rejected with "the selected location has no
        // organization relation" before the set below is built.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(orgList), "选择的库位没有组织关系");
        // The set removes duplicate org ids and gives fast membership tests in the next check.
        Set<Long> orgSets = orgList.stream().map(LocationOrg::getOrgId).collect(Collectors.toSet());

        // The check fires if any volume's organization is missing from the location's set. For
        // example, with location orgs {10, 20} and volume orgs 10 and 30, org 30 is not in the
        // set, anyMatch is true, and the message asks the user to choose another location.
        ValidateUtils.checkArgument(
                volumes.stream().map(volume -> CommonTools.getLong(volume.get(EntityMeta.Volume.ORG_ID.code()))).anyMatch(orgId -> !orgSets.contains(orgId)),
                "库位所属组织不属于分册对应组织,请重新选择!");
        return ValidatorResult.DEFAULT;
    }



}
