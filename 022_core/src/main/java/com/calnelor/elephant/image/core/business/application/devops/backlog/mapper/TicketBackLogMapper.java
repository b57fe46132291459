/*
 * Declares a MapStruct mapping from a Ticket to a new BackLog. The id and both timestamps are left
 * unset, and billEntityCode is taken from the ticket's bill type code. Once the field copy is
 * done, the ten extension fields are overwritten with those of the Image passed as mapping
 * context, when one is given.
 */
package com.calnelor.elephant.image.core.business.application.devops.backlog.mapper;

import com.calnelor.elephant.image.core.business.util.MapperUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;

import org.mapstruct.AfterMapping;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring",
        uses = {MapperUtil.class})
public interface TicketBackLogMapper {
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "createTime", ignore =true),
            @Mapping(target = "updateTime", ignore =true),
            @Mapping(target = "billEntityCode", source = "billTypeCode"),
    })
    BackLog mapper(Ticket ticket,@Context Image image);

    // Runs after the field-by-field copy, so the image's ext1 to ext10 replace the ticket's
    // values, including any nulls from the image. With a null image, the ticket's values stay in
    // place.
    @AfterMapping
    default void afterMapper(@MappingTarget BackLog backLog,@Context Image image){
        if (image == null){
            return;
        }
        backLog.setExt1(image.getExt1());
        backLog.setExt2(image.getExt2());
        backLog.setExt3(image.getExt3());
        backLog.setExt4(image.getExt4());
        backLog.setExt5(image.getExt5());
        backLog.setExt6(image.getExt6());
        backLog.setExt7(image.getExt7());
        backLog.setExt8(image.getExt8());
        backLog.setExt9(image.getExt9());
        backLog.setExt10(image.getExt10());
    }
}
