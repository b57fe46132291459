/*
 * Spring bean implementing FieldMapper. The list method maps each element through the single-field
 * method, which copies four properties and then calls the interface's default after-mapping hook
 * to fill in a missing name.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.EntityFieldDTO;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class FieldMapperImpl implements FieldMapper {

    @Override
    public List<EntityFieldDTO> mapper(List<IEntityField> entityFields) {
        // A null list gives null, not an empty list.
        if ( entityFields == null ) {
            return null;
        }

        // The list is sized to the input, so no resizing is needed.
        List<EntityFieldDTO> list = new ArrayList<>( entityFields.size() );
        for ( IEntityField iEntityField : entityFields ) {
            // Null elements come back as null entries, so the output length always equals the
            // input length.
            list.add( mapper( iEntityField ) );
        }

        return list;
    }

    @Override
    public EntityFieldDTO mapper(IEntityField entityField) {
        if ( entityField == null ) {
            return null;
        }

        EntityFieldDTO entityFieldDTO = new EntityFieldDTO();

        entityFieldDTO.setField( entityField.name() );
        entityFieldDTO.setName( entityField.cnName() );
        entityFieldDTO.setType( entityField.type().name() );
        entityFieldDTO.setDictId( entityField.dictId() );

        // This must run after the setters, because it reads the field value set above. Run
        // earlier, it would copy null into name.
        mapper( entityFieldDTO, entityField ); // IEntityField -> EntityFieldDTO AfterMapping method

        return entityFieldDTO;
    }
}
