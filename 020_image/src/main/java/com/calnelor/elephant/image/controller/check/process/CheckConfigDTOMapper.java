/*
 * Declares a MapStruct mapper that turns one check configuration DTO into either a per-user config
 * entity or a system-wide config entity.
 */
package com.calnelor.elephant.image.controller.check.process;

import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import org.mapstruct.Mapper;

@Mapper
public interface CheckConfigDTOMapper {

    CheckUserConfig userMapping(CheckConfigDTO configDTO);

    CheckSystemConfig systemMapping(CheckConfigDTO configDTO);
}
