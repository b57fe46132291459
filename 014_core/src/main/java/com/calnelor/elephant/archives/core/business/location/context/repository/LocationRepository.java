/*
 * Reads and writes location records through the two entity service wrappers and keeps the
 * location-to-organisation link records in step with them. Lookups and paged queries first resolve
 * the location entity class by its code and then call the plain wrapper. Id-based deletes and
 * updates go through the EntityEnum-based wrapper. Deleting a location removes its LOCATION_ORG
 * links afterwards. Paged queries decorate each returned row with the ids and names of its linked
 * organisations.
 */
package com.calnelor.elephant.archives.core.business.location.context.repository;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.dict.LocationOrgType;
import com.calnelor.elephantarchives.entity.Location;
import com.calnelor.elephantarchives.entity.LocationOrg;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Repository;

@Repository
public class LocationRepository {

    /**
     * Used for single-record find, delete, update and condition queries, both by entity class and
     * by EntityEnum.
     */
    private final EntityServiceWrapper entityServiceWrapper;
    /**
     * Supplies entity class definitions by code and runs the paged condition query.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    private final Converter converter;


    /**
     * Returns the raw field map of the location, or an immutable empty map when the lookup yields
     * a Left, so callers test isEmpty() rather than null.
     */
    public Map<String, Object> findLocationById(Long locationId) {
        IEntityClass LocationEntityClass = plainEntityServiceWrapper.getEntityClass("location");

        Either<String, Map<String, Object>> one = entityServiceWrapper.findOne(LocationEntityClass, locationId);
        return one.isLeft() ? MapUtils.EMPTY_MAP : one.get();
    }

    /**
     * Returns the number reported by deleteOne. When that delete yields a Left, 0 is returned and
     * the link records are left untouched; otherwise the LOCATION_ORG rows whose location id
     * equals this id are deleted by condition next.
     */
    public Integer deleteById(Long id) {
        IEntityClass LocationEntityClass = plainEntityServiceWrapper.getEntityClass("location");
        Either<String, Integer> integers = entityServiceWrapper.deleteOne(LocationEntityClass, id);
        if (integers.isLeft()) {
            return 0;
        }
        entityServiceWrapper.deleteByCondition(EntityEnum.LOCATION_ORG,
            new RequestBuilder()
                .field(EntityMeta.LocationOrg.LOCATION_ID.code(), ConditionOp.eq, id)
                .build());
        return integers.get();
    }

    /**
     * Writes only the "use" field; Either.get() throws when the update yields a Left, so a failed
     * update surfaces as an exception instead of a count.
     */
    public Integer updatedUseStatus(Long locationId, Integer status) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("use", status);
        return entityServiceWrapper.updateById(EntityEnum.LOCATION, locationId, map).get();
    }

    /**
     * Runs the paged query, then mutates each returned row in place by adding org_ids and
     * org_names lists, at the cost of one LOCATION_ORG query per row.
     */
    public DataCollection<Map<String, Object>> findLocationByConditionQueryRequest(ConditionQueryRequest conditionQueryRequest) {

        IEntityClass LocationEntityClass = plainEntityServiceWrapper.getEntityClass("location");

        DataCollection<Map<String, Object>> locations = plainEntityServiceWrapper.findByCondition(LocationEntityClass, conditionQueryRequest);

        locations.getRows().forEach(location -> {
            com.calnelor.elephantarchives.entity.Location dataModel = Location.fromOQSMap(location);
            // Links must match the row's warehouse, its id and the LocationOrgType._2 code; a row
            // with no such links gets two empty lists.
            final RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.LocationOrg.WAREHOUSE_ID.code(), ConditionOp.eq, dataModel.getWarehouseId())
                .field(EntityMeta.LocationOrg.LOCATION_ID.code(), ConditionOp.eq, dataModel.getId())
                .field(EntityMeta.LocationOrg.TYPE.code(), ConditionOp.eq, LocationOrgType._2.getCode());
             List<LocationOrg> locationOrgs = entityServiceWrapper.findAllByCondition(EntityEnum.LOCATION_ORG,
                builder.build()).stream()
                 .map(map -> LocationOrg.fromOQSMap(map))
                 .collect(Collectors.toList());
           // Both lists are mapped from the same locationOrgs list, so org_ids and org_names at
           // the same index describe the same link.
           location.put("org_ids", locationOrgs.stream().map(LocationOrg::getOrgId).collect(Collectors.toList()));
           location.put("org_names", locationOrgs.stream().map(LocationOrg::getOrgName).collect(Collectors.toList()));
        });

        return locations;
    }


    /**
     * Returns all location rows whose id is in the given collection, unpaged and with no tenant or
     * status condition.
     */
    public List<Map<String, Object>> findLocationByIds(Collection<Long> ids) {
        final RequestBuilder builder = new RequestBuilder()
            .field("id", ConditionOp.in, ids);
        return entityServiceWrapper.findAllByCondition(EntityEnum.LOCATION, builder.build());
    }

    public LocationRepository(final EntityServiceWrapper entityServiceWrapper, final PlainEntityServiceWrapper plainEntityServiceWrapper, Converter converter) {
        this.entityServiceWrapper = entityServiceWrapper;
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.converter = converter;

    }

}
