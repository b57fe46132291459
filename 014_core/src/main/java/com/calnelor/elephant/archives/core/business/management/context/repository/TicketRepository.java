/*
 * Persists ticket bus records one at a time through EntityServiceWrapper, deriving each record's
 * material situation from its material status before it is written.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.entity.TicketBusEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephantarchives.dict.MaterialStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class TicketRepository {
    private final static Logger log = LoggerFactory.getLogger(TicketRepository.class);

    private final EntityServiceWrapper entityServiceWrapper;

    public void create(List<TicketBusEntity> busEntities) {
        busEntities.forEach(busEntity -> {
            // The situation must be set before entity2map runs so that the derived value is part
            // of the stored map. The status code is first resolved to a MaterialStatus, which
            // SituationConverter then maps.
            busEntity.setMaterialSituation(SituationConverter.toSituation(MaterialStatus.fromCode(busEntity.getMaterialStatus())));
            // Each entity gets its own create call, so an empty list writes nothing.
            entityServiceWrapper.create(EntityEnum.BUS, ToMapConverter.entity2map(busEntity));
        });


    }

    public TicketRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
