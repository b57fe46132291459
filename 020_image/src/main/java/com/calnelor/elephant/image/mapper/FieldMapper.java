/*
 * MapStruct contract for turning IEntityField metadata into EntityFieldDTO: field gets the name,
 * name gets the Chinese name, type gets the enum constant name, and dictId is copied. An
 * after-mapping hook then fills a missing display name from the field name.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.EntityFieldDTO;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper
public interface FieldMapper {

    /**
     * Maps each element with the single-field method below.
     */
    List<EntityFieldDTO> mapper(List<IEntityField> entityFields);

    /**
     * The expressions call IEntityField's accessor methods directly, because it exposes name(),
     * cnName() and so on rather than getters.
     */
    @Mappings(
            value = {
                    @Mapping(target = "field", expression = "java(entityField.name())"),
                    @Mapping(target = "name", expression = "java(entityField.cnName())"),
                    @Mapping(target = "type", expression = "java(entityField.type().name())"),
                    @Mapping(target = "dictId", expression = "java(entityField.dictId())")
            }
    )
    EntityFieldDTO mapper(IEntityField entityField);

    /**
     * Runs after the properties are set. A field "amount" with no cnName ends with name "amount".
     */
    @AfterMapping
    default void mapper(@MappingTarget EntityFieldDTO entityFieldDTO, IEntityField entityField) {
        // Only null triggers the fallback; an empty name is kept.
        if (entityFieldDTO.getName() == null) {
            entityFieldDTO.setName(entityFieldDTO.getField());
        }
    }
}
