/*
 * Spring component that implements CheckConfigMapper by copying fields one at a time. Each list
 * method sizes a new ArrayList to the input, maps the elements in order through a per-entity
 * helper and returns the list. Each helper fills a fresh CheckConfigDTO. User and system entities
 * fill different fields of the same DTO type, so the fields that are set show where a DTO came
 * from.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.config;

import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CheckConfigMapperImpl implements CheckConfigMapper {


    @Override
    public List<CheckConfigDTO> userMapping(List<CheckUserConfig> userConfig) {
        // A null input list gives null, not an empty list. An empty input gives an empty
        // ArrayList.
        if (userConfig == null) {
            return null;
        }

        List<CheckConfigDTO> list = new ArrayList<CheckConfigDTO>(userConfig.size());
        for (CheckUserConfig checkUserConfig : userConfig) {
            // A null element maps to a null entry, so the output always has the same size and
            // order as the input.
            list.add(checkUserConfigToCheckConfigDTO(checkUserConfig));
        }

        return list;
    }

    @Override
    public List<CheckConfigDTO> systemMapping(List<CheckSystemConfig> systemConfig) {
        if (systemConfig == null) {
            return null;
        }

        List<CheckConfigDTO> list = new ArrayList<CheckConfigDTO>(systemConfig.size());
        for (CheckSystemConfig checkSystemConfig : systemConfig) {
            // Uses the same element-by-element copy as userMapping, null entries included.
            list.add(checkSystemConfigToCheckConfigDTO(checkSystemConfig));
        }

        return list;
    }


    protected CheckConfigDTO checkUserConfigToCheckConfigDTO(CheckUserConfig checkUserConfig) {
        if (checkUserConfig == null) {
            return null;
        }

        CheckConfigDTO checkConfigDTO = new CheckConfigDTO();

        checkConfigDTO.setCode(checkUserConfig.getCode());
        checkConfigDTO.setName(checkUserConfig.getName());
        // enable is set only when the entity's value is non-null. A missing flag leaves whatever
        // value a new CheckConfigDTO starts with.
        if (checkUserConfig.getEnable() != null)
            checkConfigDTO.setEnable(checkUserConfig.getEnable());
        checkConfigDTO.setType(checkUserConfig.getType());
        // settings is passed through from the getter unchanged. The expression fields are never
        // set on DTOs built from user entities.
        checkConfigDTO.setSettings(checkUserConfig.getSettings());

        return checkConfigDTO;
    }

    protected CheckConfigDTO checkSystemConfigToCheckConfigDTO(CheckSystemConfig checkSystemConfig) {
        if (checkSystemConfig == null) {
            return null;
        }

        CheckConfigDTO checkConfigDTO = new CheckConfigDTO();

        checkConfigDTO.setCode(checkSystemConfig.getCode());
        checkConfigDTO.setName(checkSystemConfig.getName());
        // System rules carry enable and type expressions instead of plain values. The plain enable
        // and type fields stay unset on these DTOs.
        checkConfigDTO.setEnableExpression(checkSystemConfig.getEnableExpression());
        checkConfigDTO.setTypeExpression(checkSystemConfig.getTypeExpression());
        checkConfigDTO.setSettings(checkSystemConfig.getSettings());

        return checkConfigDTO;
    }
}
