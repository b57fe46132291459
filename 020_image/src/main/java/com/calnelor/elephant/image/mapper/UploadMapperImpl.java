/*
 * Converts the two upload request models into the one UploadImageRequestDto, using the DTO's
 * builder. The bill-image request supplies its bill code. The general upload request supplies
 * system origin, ext and the organisation id, code and name instead. Both supply the parent image
 * id, the public flag and a list of images. Each image is rebuilt as an UploadImageDto by a list
 * helper and an element helper for its source type. A null request, list or element maps to null.
 */
package com.calnelor.elephant.image.mapper;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageDTO;
import com.calnelor.elephant.image.client.model.UploadImageDTO;
import com.calnelor.elephant.image.client.model.UploadRequest;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UploadMapperImpl implements UploadMapper {

    @Override
    public UploadImageRequestDto map(InsertBillImageRequest request) {
        if ( request == null ) {
            return null;
        }

        UploadImageRequestDto.UploadImageRequestDtoBuilder uploadImageRequestDto = UploadImageRequestDto.builder();

        // A null image list stays null in the DTO rather than becoming an empty list.
        uploadImageRequestDto.uploadImageDtoList( insertImageDTOListToUploadImageDtoList( request.getInsertImageDTOList() ) );
        uploadImageRequestDto.billCode( request.getBillCode() );
        uploadImageRequestDto.parentImageId( request.getParentImageId() );
        uploadImageRequestDto.isPublic( request.getIsPublic() );

        return uploadImageRequestDto.build();
    }

    @Override
    public UploadImageRequestDto map(UploadRequest request) {
        if ( request == null ) {
            return null;
        }

        UploadImageRequestDto.UploadImageRequestDtoBuilder uploadImageRequestDto = UploadImageRequestDto.builder();

        // The general request supplies no billCode, so the builder never receives one on this
        // path.
        uploadImageRequestDto.uploadImageDtoList( uploadImageDTOListToUploadImageDtoList( request.getUploadImageDTOList() ) );
        uploadImageRequestDto.parentImageId( request.getParentImageId() );
        uploadImageRequestDto.systemOrig( request.getSystemOrig() );
        uploadImageRequestDto.isPublic( request.getIsPublic() );
        // ext is wrapped in a new JSONObject only when present; a null ext leaves the builder's
        // ext untouched.
        JSONObject jSONObject = request.getExt();
        if ( jSONObject != null ) {
            uploadImageRequestDto.ext( new JSONObject( jSONObject ) );
        }
        uploadImageRequestDto.orgId( request.getOrgId() );
        uploadImageRequestDto.orgCode( request.getOrgCode() );
        uploadImageRequestDto.orgName( request.getOrgName() );

        return uploadImageRequestDto.build();
    }

    /**
     * Copies stream, type and name; nothing else is set on the result.
     */
    protected UploadImageDto insertImageDTOToUploadImageDto(InsertImageDTO insertImageDTO) {
        if ( insertImageDTO == null ) {
            return null;
        }

        UploadImageDto uploadImageDto = new UploadImageDto();

        uploadImageDto.setFileStream( insertImageDTO.getFileStream() );
        uploadImageDto.setFileType( insertImageDTO.getFileType() );
        uploadImageDto.setFileName( insertImageDTO.getFileName() );

        return uploadImageDto;
    }

    protected List<UploadImageDto> insertImageDTOListToUploadImageDtoList(List<InsertImageDTO> list) {
        if ( list == null ) {
            return null;
        }

        // The new list is sized to the source and filled in order, so image i of the request
        // becomes image i of the DTO. A null element maps to a null entry; it is not skipped.
        List<UploadImageDto> list1 = new ArrayList<UploadImageDto>( list.size() );
        for ( InsertImageDTO insertImageDTO : list ) {
            list1.add( insertImageDTOToUploadImageDto( insertImageDTO ) );
        }

        return list1;
    }

    protected UploadImageDto uploadImageDTOToUploadImageDto(UploadImageDTO uploadImageDTO) {
        if ( uploadImageDTO == null ) {
            return null;
        }

        UploadImageDto uploadImageDto = new UploadImageDto();

        uploadImageDto.setFileStream( uploadImageDTO.getFileStream() );
        uploadImageDto.setFileType( uploadImageDTO.getFileType() );
        uploadImageDto.setFileName( uploadImageDTO.getFileName() );

        return uploadImageDto;
    }

    protected List<UploadImageDto> uploadImageDTOListToUploadImageDtoList(List<UploadImageDTO> list) {
        if ( list == null ) {
            return null;
        }

        // Follows the same order and null rules as the bill-image list helper above.
        List<UploadImageDto> list1 = new ArrayList<UploadImageDto>( list.size() );
        for ( UploadImageDTO uploadImageDTO : list ) {
            list1.add( uploadImageDTOToUploadImageDto( uploadImageDTO ) );
        }

        return list1;
    }
}
