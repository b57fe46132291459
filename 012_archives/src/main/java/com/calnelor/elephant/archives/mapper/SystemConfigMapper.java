/*
 * Declares the conversion from stored ConfigSettings to the SystemConfigDto returned to clients.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.system.SystemConfigDto;
import com.calnelor.elephantarchives.entity.ConfigSettings;

import org.mapstruct.Mapper;

@Mapper
public interface SystemConfigMapper {
    SystemConfigDto to(ConfigSettings configSettings);
}
