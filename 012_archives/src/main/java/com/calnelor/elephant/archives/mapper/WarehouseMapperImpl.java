/*
 * Copies client location and storage DTOs into new facade DTOs, one method per type. Each returns
 * null for null input and otherwise copies the matching properties one to one, with no conversion.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.location.StorageDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationsDto;
import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WarehouseMapperImpl implements WarehouseMapper {

    /**
     * Maps a single location: rid, column, row, area, cabinet number, org ids and warehouse id.
     */
    @Override
    public LocationDto to(com.calnelor.elephant.archives.client.dto.location.LocationDto origin) {
        if ( origin == null ) {
            return null;
        }

        LocationDto locationDto = new LocationDto();

        locationDto.setRid( origin.getRid() );
        locationDto.setCol( origin.getCol() );
        locationDto.setRow( origin.getRow() );
        locationDto.setArea( origin.getArea() );
        locationDto.setCabinetNo( origin.getCabinetNo() );
        // The orgIds list is copied into a new ArrayList so the result does not share the input's
        // list. A null list leaves orgIds at the DTO's starting value.
        List<Long> list = origin.getOrgIds();
        if ( list != null ) {
            locationDto.setOrgIds( new ArrayList<Long>( list ) );
        }
        locationDto.setWarehouseId( origin.getWarehouseId() );

        return locationDto;
    }

    /**
     * Same as the single-location mapping, but with cols and rows in place of col and row. The
     * values pass through unchanged, and orgIds follows the same copy rule.
     */
    @Override
    public LocationsDto to(com.calnelor.elephant.archives.client.dto.location.LocationsDto origin) {
        if ( origin == null ) {
            return null;
        }

        LocationsDto locationsDto = new LocationsDto();

        locationsDto.setRid( origin.getRid() );
        locationsDto.setCols( origin.getCols() );
        locationsDto.setRows( origin.getRows() );
        locationsDto.setArea( origin.getArea() );
        locationsDto.setCabinetNo( origin.getCabinetNo() );
        List<Long> list = origin.getOrgIds();
        if ( list != null ) {
            locationsDto.setOrgIds( new ArrayList<Long>( list ) );
        }
        locationsDto.setWarehouseId( origin.getWarehouseId() );

        return locationsDto;
    }

    /**
     * The storage DTO becomes a WarehouseDto carrying only orgId, name, address, postCode and
     * remark.
     */
    @Override
    public WarehouseDto to(StorageDto origin) {
        if ( origin == null ) {
            return null;
        }

        WarehouseDto warehouseDto = new WarehouseDto();

        warehouseDto.setOrgId( origin.getOrgId() );
        warehouseDto.setName( origin.getName() );
        warehouseDto.setAddress( origin.getAddress() );
        warehouseDto.setPostCode( origin.getPostCode() );
        warehouseDto.setRemark( origin.getRemark() );

        return warehouseDto;
    }
}
