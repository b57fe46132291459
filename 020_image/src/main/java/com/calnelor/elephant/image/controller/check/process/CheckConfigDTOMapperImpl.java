/*
 * Implements the check config mapper as a Spring bean by copying fields from the DTO into a newly
 * created entity. Both methods return null for a null DTO and copy code, name and settings. The
 * user mapping also takes the concrete enable flag and type, while the system mapping takes enable
 * and type expressions instead.
 */
package com.calnelor.elephant.image.controller.check.process;

import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import org.springframework.stereotype.Component;

@Component
public class CheckConfigDTOMapperImpl implements CheckConfigDTOMapper {

    @Override
    public CheckUserConfig userMapping(CheckConfigDTO configDTO) {
        if (configDTO == null) {
            return null;
        }
        CheckUserConfig checkUserConfig = new CheckUserConfig();
        checkUserConfig.setCode(configDTO.getCode());
        checkUserConfig.setName(configDTO.getName());
        checkUserConfig.setEnable(configDTO.isEnable());
        checkUserConfig.setType(configDTO.getType());
        checkUserConfig.setSettings(configDTO.getSettings());
        return checkUserConfig;
    }

    @Override
    public CheckSystemConfig systemMapping(CheckConfigDTO configDTO) {
        if (configDTO == null) {
            return null;
        }
        CheckSystemConfig checkSystemConfig = new CheckSystemConfig();
        checkSystemConfig.setCode(configDTO.getCode());
        checkSystemConfig.setName(configDTO.getName());
        // System configs carry expressions in place of resolved values, so isEnable() and
        // getType() are not read here.
        checkSystemConfig.setEnableExpression(configDTO.getEnableExpression());
        checkSystemConfig.setTypeExpression(configDTO.getTypeExpression());
        checkSystemConfig.setSettings(configDTO.getSettings());
        return checkSystemConfig;
    }
}
