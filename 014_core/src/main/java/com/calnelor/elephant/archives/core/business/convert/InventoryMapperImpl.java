/*
 * Implements InventoryMapper as a Spring bean by copying fields explicitly. Every method returns
 * null for a null input. String fields pass through MappingUtil.getString, while ids and
 * timestamps are assigned directly. The list method hands each element to the single-DTO method.
 * The process-to-result method copies the audit, tenant and ext data but never sets an id.
 */
package com.calnelor.elephant.archives.core.business.convert;

import com.calnelor.elephant.archives.core.business.entity.InventoryFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryProcessEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryResultEntity;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class InventoryMapperImpl implements InventoryMapper {

    @Override
    public InventoryFlowEntity to(InventoryFlowDto dto) {
        if ( dto == null ) {
            return null;
        }

        InventoryFlowEntity inventoryFlowEntity = new InventoryFlowEntity();

        // A null year maps to null; otherwise DateUtil converts the millis.
        inventoryFlowEntity.setYear( MappingUtil.asLocalDateTime( dto.getYear() ) );
        inventoryFlowEntity.setRemark( MappingUtil.getString( dto.getRemark() ) );

        return inventoryFlowEntity;
    }

    @Override
    public List<InventoryProcessEntity> to(List<InventoryProcessDto> dtos) {
        if ( dtos == null ) {
            return null;
        }

        // The list is sized to the input and keeps its order and length; a null element becomes a
        // null entry, because the single-DTO method returns null for it.
        List<InventoryProcessEntity> list = new ArrayList<InventoryProcessEntity>( dtos.size() );
        for ( InventoryProcessDto inventoryProcessDto : dtos ) {
            list.add( to( inventoryProcessDto ) );
        }

        return list;
    }

    @Override
    public InventoryProcessEntity to(InventoryProcessDto dto) {
        if ( dto == null ) {
            return null;
        }

        InventoryProcessEntity inventoryProcessEntity = new InventoryProcessEntity();

        // Only these four fields come from the DTO; every other field of the entity keeps its
        // constructor default.
        inventoryProcessEntity.setWorkflowNo( MappingUtil.getString( dto.getWorkflowNo() ) );
        inventoryProcessEntity.setVolumeNo( MappingUtil.getString( dto.getVolumeNo() ) );
        inventoryProcessEntity.setWarehouseId( dto.getWarehouseId() );
        inventoryProcessEntity.setLocationId( dto.getLocationId() );

        return inventoryProcessEntity;
    }

    @Override
    public InventoryResultEntity to(InventoryProcessEntity entity) {
        if ( entity == null ) {
            return null;
        }

        InventoryResultEntity inventoryResultEntity = new InventoryResultEntity();

        // There is no setId call, which matches the ignored id in InventoryMapper.
        inventoryResultEntity.setCompanyId( entity.getCompanyId() );
        inventoryResultEntity.setCompanyCode( MappingUtil.getString( entity.getCompanyCode() ) );
        inventoryResultEntity.setCompanyName( MappingUtil.getString( entity.getCompanyName() ) );
        inventoryResultEntity.setWorkflowNo( MappingUtil.getString( entity.getWorkflowNo() ) );
        inventoryResultEntity.setType( MappingUtil.getString( entity.getType() ) );
        inventoryResultEntity.setVolumeNo( MappingUtil.getString( entity.getVolumeNo() ) );
        inventoryResultEntity.setWarehouseId( entity.getWarehouseId() );
        inventoryResultEntity.setLocationId( entity.getLocationId() );
        inventoryResultEntity.setTenantId( entity.getTenantId() );
        inventoryResultEntity.setTenantCode( MappingUtil.getString( entity.getTenantCode() ) );
        inventoryResultEntity.setCreateTime( entity.getCreateTime() );
        inventoryResultEntity.setUpdateTime( entity.getUpdateTime() );
        inventoryResultEntity.setCreateUserId( entity.getCreateUserId() );
        inventoryResultEntity.setUpdateUserId( entity.getUpdateUserId() );
        inventoryResultEntity.setCreateUserName( MappingUtil.getString( entity.getCreateUserName() ) );
        inventoryResultEntity.setUpdateUserName( MappingUtil.getString( entity.getUpdateUserName() ) );
        inventoryResultEntity.setDeleteFlag( MappingUtil.getString( entity.getDeleteFlag() ) );
        // The ext map is copied into a new HashMap, so adding or removing keys on one entity does
        // not affect the other, although the values are shared. A null ext leaves the result's ext
        // at its default.
        Map<String, Object> map = entity.getExt();
        if ( map != null ) {
            inventoryResultEntity.setExt( new HashMap<String, Object>( map ) );
        }

        return inventoryResultEntity;
    }
}
