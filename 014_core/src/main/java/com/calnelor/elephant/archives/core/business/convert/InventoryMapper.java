/*
 * Declares MapStruct mappings from inventory flow and process DTOs to entities, and from process
 * entities to result entities. Conversions come from MappingUtil. InventoryMapperImpl implements
 * these mappings.
 */
package com.calnelor.elephant.archives.core.business.convert;

import com.calnelor.elephant.archives.core.business.entity.InventoryFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryProcessEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryResultEntity;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDto;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(uses = {MappingUtil.class})
public interface InventoryMapper {
  // The year arrives as epoch millis and is turned into a LocalDateTime; a null year stays null.
  @Mapping(source = "year", target = "year", qualifiedByName = "asLocalDateTime")
  InventoryFlowEntity to(InventoryFlowDto dto);

  List<InventoryProcessEntity> to(List<InventoryProcessDto> dtos);
  InventoryProcessEntity to(InventoryProcessDto dto);

  // The id is not copied, so a result entity never carries the process entity's identity.
  @Mapping(target = "id", ignore = true)
  InventoryResultEntity to(InventoryProcessEntity entity);
}
