/*
 * Declares list conversions from user and system check-rule entities to the shared CheckConfigDTO.
 * CheckConfigMapperImpl does the field copying.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.config;

import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper
public interface CheckConfigMapper {

    List<CheckConfigDTO> userMapping(List<CheckUserConfig> userConfig);


    List<CheckConfigDTO> systemMapping(List<CheckSystemConfig> systemConfig);

}
