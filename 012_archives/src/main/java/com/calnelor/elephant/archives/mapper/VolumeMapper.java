/*
 * Declares conversions of volume storage and volume approval requests into the DTO, command and
 * entity used further in.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.volume.VolumeApprovalRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeStorageRequest;
import com.calnelor.elephant.archives.core.business.entity.VolumeApprovalEntity;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface VolumeMapper {
    VolumeStorageDto map(VolumeStorageRequest volumeStorageRequest);

    /**
     * The request names its approvers examineUsers while the entity calls them approvalUsers, so
     * the source has to be named explicitly.
     */
    @Mapping(target = "approvalUsers", source = "examineUsers")
    VolumeApprovalEntity map(VolumeApprovalRequest request);

    VolumeStorageCommand to(VolumeStorageRequest request);
}
