/*
 * Validates a change to existing storage information. It runs the base warehouse, location and
 * volume lookups, and then tests each volume's material situation so that purely electronic
 * volumes cannot be changed.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator;

import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroupEnum;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;
import com.calnelor.elephantarchives.dict.MeterialSituation;

import io.tordenor.web.utils.SpringContextUtil;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 修改入库信息
 */
@Component
public class VolumeUpdateStorageValidator extends VolumeBaseValidator implements Validator<VolumeStorageDto, ValidatorResult> {
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public int group() {
        // Places this validator in group TWO, while getOrder gives its position within the group.
        return ValidatorGroupEnum.TWO.getValue();
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, VolumeStorageDto entity) {
        super.validator(context, entity);
        VolumeService volumeService = SpringContextUtil.getBean(VolumeService.class);
        // The volumes are queried again by the same ids instead of read from the "volumes" context
        // key that super.validator filled.
        List<Map<String, Object>> volumes = volumeService.listVolume(entity.getVolumeIds());
        // The condition is true when "material_status" equals the MeterialSituation._0 code. Its
        // message says the volumes include a purely electronic volume that may not be modified.
        volumes.forEach(volume -> ValidateUtils.checkArgument(MeterialSituation._0.getCode().equals(CommonTools.getString(volume.get("material_status"))), "分册中包含纯电子分册不允许修改"));
        return ValidatorResult.DEFAULT;
    }
}
