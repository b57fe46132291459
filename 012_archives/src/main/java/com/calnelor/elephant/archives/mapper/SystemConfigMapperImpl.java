/*
 * Implements SystemConfigMapper as a Spring component, copying each configuration setting into a
 * new SystemConfigDto.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.system.SystemConfigDto;
import com.calnelor.elephantarchives.entity.ConfigSettings;

import org.springframework.stereotype.Component;

@Component
public class SystemConfigMapperImpl implements SystemConfigMapper {

    /**
     * Null settings give a null DTO. The nine properties are copied as they are, with no defaults
     * or conversion, so a null setting stays null in the DTO. A setting added to both classes must
     * also be added here, or it is dropped.
     */
    @Override
    public SystemConfigDto to(ConfigSettings configSettings) {
        if ( configSettings == null ) {
            return null;
        }

        SystemConfigDto systemConfigDto = new SystemConfigDto();

        systemConfigDto.setRepeatField( configSettings.getRepeatField() );
        systemConfigDto.setTerm( configSettings.getTerm() );
        systemConfigDto.setSubmitType( configSettings.getSubmitType() );
        systemConfigDto.setDownloadInvoiceType( configSettings.getDownloadInvoiceType() );
        systemConfigDto.setExpFlag( configSettings.getExpFlag() );
        systemConfigDto.setVolumnContinuative( configSettings.getVolumnContinuative() );
        systemConfigDto.setLocationNoContinuative( configSettings.getLocationNoContinuative() );
        systemConfigDto.setLocationOrderContinuative( configSettings.getLocationOrderContinuative() );
        systemConfigDto.setBpmCode( configSettings.getBpmCode() );

        return systemConfigDto;
    }
}
