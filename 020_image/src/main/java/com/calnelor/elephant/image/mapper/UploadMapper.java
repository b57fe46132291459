/*
 * MapStruct contract that builds an UploadImageRequestDto from either InsertBillImageRequest or
 * UploadRequest; each source names its image list differently, and both are mapped onto
 * uploadImageDtoList.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.UploadRequest;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface UploadMapper {

    /**
     * The list is renamed here; properties with matching names map implicitly.
     */
    @Mapping(
            target = "uploadImageDtoList",
            source = "insertImageDTOList"
    )
    UploadImageRequestDto map(InsertBillImageRequest request);

    /**
     * Same target as above, but read from the upload request's own list.
     */
    @Mapping(
            target = "uploadImageDtoList",
            source = "uploadImageDTOList"
    )
    UploadImageRequestDto map(UploadRequest request);
}
