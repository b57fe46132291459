/*
 * Converts archive client requests and core types field by field. Each method returns null for
 * null input; otherwise it builds a new target and copies matching properties. Maps and lists are
 * copied into a fresh HashMap or ArrayList, but the copies are shallow, so their element objects
 * stay shared. Other values pass through as they are, except the image type, which MapperUtil
 * converts. The batch image mapping reuses the single image mapping for every element.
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
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ArchiveMapperImpl implements ArchiveMapper {

    /**
     * Copies rid and converts the image list element by element. A null list stays null rather
     * than becoming empty.
     */
    @Override
    public BatchImageRequest map(BatchImageListRequest batchImageListRequest) {
        if ( batchImageListRequest == null ) {
            return null;
        }

        BatchImageRequest batchImageRequest = new BatchImageRequest();

        batchImageRequest.setRid( batchImageListRequest.getRid() );
        batchImageRequest.setList( imageListRequestListToImagesQueryCommandList( batchImageListRequest.getList() ) );

        return batchImageRequest;
    }

    @Override
    public ImagesQueryCommand map(ImageListRequest imageListRequest) {
        if ( imageListRequest == null ) {
            return null;
        }

        ImagesQueryCommand imagesQueryCommand = new ImagesQueryCommand();

        // The raw type goes through MapperUtil.type; the scalar fields after it are copied
        // unchanged.
        imagesQueryCommand.setType( MapperUtil.type( imageListRequest.getType() ) );
        imagesQueryCommand.setId( imageListRequest.getId() );
        // A null map skips the setter, leaving the command's own initial value for that field. A
        // non-null map is copied shallowly, so nested values stay shared with the request.
        Map<String, Object> map = imageListRequest.getVoucherFilter();
        if ( map != null ) {
            imagesQueryCommand.setVoucherFilter( new HashMap<String, Object>( map ) );
        }
        imagesQueryCommand.setArchiveType( imageListRequest.getArchiveType() );
        Map<String, Object> map1 = imageListRequest.getConditions();
        if ( map1 != null ) {
            imagesQueryCommand.setConditions( new HashMap<String, Object>( map1 ) );
        }
        Map<String, Object> map2 = imageListRequest.getProperties();
        if ( map2 != null ) {
            imagesQueryCommand.setProperties( new HashMap<String, Object>( map2 ) );
        }
        imagesQueryCommand.setIncludeDescendants( imageListRequest.isIncludeDescendants() );
        // Page number and size are passed through without any range check.
        imagesQueryCommand.setPageNo( imageListRequest.getPageNo() );
        imagesQueryCommand.setPageSize( imageListRequest.getPageSize() );

        return imagesQueryCommand;
    }

    @Override
    public ConditionQueryRequest map(BaseConditionQueryRequest baseConditionQueryRequest) {
        if ( baseConditionQueryRequest == null ) {
            return null;
        }

        ConditionQueryRequest conditionQueryRequest = new ConditionQueryRequest();

        conditionQueryRequest.setPageNo( baseConditionQueryRequest.getPageNo() );
        conditionQueryRequest.setPageSize( baseConditionQueryRequest.getPageSize() );
        // Conditions are handed to the setter as they are, unlike sort and mapping, which are
        // first copied into new lists.
        conditionQueryRequest.setConditions( baseConditionQueryRequest.getConditions() );
        List<FieldSort> list = baseConditionQueryRequest.getSort();
        if ( list != null ) {
            conditionQueryRequest.setSort( new ArrayList<FieldSort>( list ) );
        }
        conditionQueryRequest.setEntity( baseConditionQueryRequest.getEntity() );
        List<NameMapping> list1 = baseConditionQueryRequest.getMapping();
        if ( list1 != null ) {
            conditionQueryRequest.setMapping( new ArrayList<NameMapping>( list1 ) );
        }

        return conditionQueryRequest;
    }

    /**
     * Copies six directory fields into a new entity; any other entity field keeps its initial
     * value.
     */
    @Override
    public ArchiveDirectoryEntity map(DirectoryDto directoryDto) {
        if ( directoryDto == null ) {
            return null;
        }

        ArchiveDirectoryEntity archiveDirectoryEntity = new ArchiveDirectoryEntity();

        archiveDirectoryEntity.setDirectoryName( directoryDto.getDirectoryName() );
        archiveDirectoryEntity.setParentId( directoryDto.getParentId() );
        archiveDirectoryEntity.setDirectoryOrder( directoryDto.getDirectoryOrder() );
        archiveDirectoryEntity.setId( directoryDto.getId() );
        archiveDirectoryEntity.setDirectoryNo( directoryDto.getDirectoryNo() );
        archiveDirectoryEntity.setUse( directoryDto.getUse() );

        return archiveDirectoryEntity;
    }

    @Override
    public DirectoryDto map(ArchiveDirectoryEntity archiveDirectoryEntity) {
        if ( archiveDirectoryEntity == null ) {
            return null;
        }

        DirectoryDto directoryDto = new DirectoryDto();

        // The id is set only when non-null, so a null entity id leaves the DTO's id at whatever
        // value a new DTO starts with.
        if ( archiveDirectoryEntity.getId() != null ) {
            directoryDto.setId( archiveDirectoryEntity.getId() );
        }
        directoryDto.setDirectoryNo( archiveDirectoryEntity.getDirectoryNo() );
        directoryDto.setDirectoryName( archiveDirectoryEntity.getDirectoryName() );
        directoryDto.setDirectoryOrder( archiveDirectoryEntity.getDirectoryOrder() );
        directoryDto.setUse( archiveDirectoryEntity.getUse() );
        directoryDto.setParentId( archiveDirectoryEntity.getParentId() );

        return directoryDto;
    }

    /**
     * Copies the same six directory fields from the client DTO into a facade DTO. Here a null id
     * is passed on without a check.
     */
    @Override
    public com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto to(DirectoryDto dirDto) {
        if ( dirDto == null ) {
            return null;
        }

        com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto directoryDto = new com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto();

        directoryDto.setId( dirDto.getId() );
        directoryDto.setDirectoryNo( dirDto.getDirectoryNo() );
        directoryDto.setDirectoryName( dirDto.getDirectoryName() );
        directoryDto.setDirectoryOrder( dirDto.getDirectoryOrder() );
        directoryDto.setUse( dirDto.getUse() );
        directoryDto.setParentId( dirDto.getParentId() );

        return directoryDto;
    }

    /**
     * The reverse of the previous method: copies the same six fields from the facade DTO back into
     * a client DTO.
     */
    @Override
    public DirectoryDto to(com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto dirDto) {
        if ( dirDto == null ) {
            return null;
        }

        DirectoryDto directoryDto = new DirectoryDto();

        directoryDto.setId( dirDto.getId() );
        directoryDto.setDirectoryNo( dirDto.getDirectoryNo() );
        directoryDto.setDirectoryName( dirDto.getDirectoryName() );
        directoryDto.setDirectoryOrder( dirDto.getDirectoryOrder() );
        directoryDto.setUse( dirDto.getUse() );
        directoryDto.setParentId( dirDto.getParentId() );

        return directoryDto;
    }

    /**
     * Builds an edit command from only rid, id, directory number and directory name.
     */
    @Override
    public DirectoryEditCommand to(EditDirectoryRequest request) {
        if ( request == null ) {
            return null;
        }

        DirectoryEditCommand directoryEditCommand = new DirectoryEditCommand();

        directoryEditCommand.setRid( request.getRid() );
        directoryEditCommand.setId( request.getId() );
        directoryEditCommand.setDirectoryNo( request.getDirectoryNo() );
        directoryEditCommand.setDirectoryName( request.getDirectoryName() );

        return directoryEditCommand;
    }

    /**
     * Keeps order and size: the result is presized to the input, and each element goes through the
     * single image mapping, so a null element becomes a null entry.
     */
    protected List<ImagesQueryCommand> imageListRequestListToImagesQueryCommandList(List<ImageListRequest> list) {
        if ( list == null ) {
            return null;
        }

        List<ImagesQueryCommand> list1 = new ArrayList<ImagesQueryCommand>( list.size() );
        for ( ImageListRequest imageListRequest : list ) {
            list1.add( map( imageListRequest ) );
        }

        return list1;
    }
}
