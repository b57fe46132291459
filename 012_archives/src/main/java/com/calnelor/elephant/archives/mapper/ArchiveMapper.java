/*
 * Declares conversions between client request and DTO types and core command, entity and query
 * types. MapperUtil is used for custom value conversions, and the mapper is exposed as a Spring
 * component so its implementation can be injected.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.BaseConditionQueryRequest;
import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.client.dto.directory.EditDirectoryRequest;
import com.calnelor.elephant.archives.client.dto.image.BatchImageListRequest;
import com.calnelor.elephant.archives.client.dto.image.ImageListRequest;
import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.facade.dto.BatchImageRequest;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryEditCommand;
import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryCommand;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(uses = MapperUtil.class, componentModel = "spring")
public interface ArchiveMapper {
    BatchImageRequest map(BatchImageListRequest request);

    /**
     * The type field goes through the MapperUtil conversion qualified by the name
     * asArchivesTypeEnum instead of a plain copy.
     */
    @Mapping(source = "type", target = "type", qualifiedByName = "asArchivesTypeEnum")
    ImagesQueryCommand map(ImageListRequest request);

    ConditionQueryRequest map(BaseConditionQueryRequest request);

    ArchiveDirectoryEntity map(DirectoryDto request);

    DirectoryDto map(ArchiveDirectoryEntity entity);

    /**
     * The two to overloads convert between DirectoryDto classes with the same simple name from the
     * client and facade packages, which is why the name is fully qualified.
     */
    com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto to(DirectoryDto dirDto);

    DirectoryDto to(com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto dirDto);

    /**
     * Turns a client edit request into the core edit command.
     */
    DirectoryEditCommand to(EditDirectoryRequest request);
}
