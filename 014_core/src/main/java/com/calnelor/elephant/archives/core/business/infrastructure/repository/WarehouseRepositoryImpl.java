/*
 * Stores warehouses, their locations and the links from location to org in the entity store behind
 * EntityServiceWrapper, and uses Converter to move between domain objects and entity maps. A read
 * loads the warehouse and then attaches every location whose warehouse id matches it. A write
 * either creates a new warehouse row or, for an existing warehouse, creates only the locations
 * with id 0, each followed by one link row per org id. updateLocation replaces a location's links
 * by deleting all current rows and inserting fresh ones. OrgService is used only to copy org names
 * onto link rows.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.repository;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.dict.LocationOrgType;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.entity.Location;
import com.calnelor.elephantarchives.entity.LocationOrg;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class WarehouseRepositoryImpl implements WarehouseRepository {

  private final EntityServiceWrapper entityServiceWrapper;

  private final OrgService orgService;

  private final Converter converter;


  /**
   * Runs a single "in" query on id and returns the raw entity maps, not domain warehouses.
   */
  @Override
  public List<Map<String, Object>> findWarehouseByIds(Collection<Long> ids) {
    RequestBuilder builder = new RequestBuilder()
        .field("id", ConditionOp.in, ids);
    return entityServiceWrapper.findAllByCondition(EntityEnum.WAREHOUSE, builder.build());
  }

  /**
   * Returns null when findOne yields a Left. Otherwise it makes one more query for the warehouse's
   * locations and has the converter build the domain warehouse from both.
   */
  @Override
  public Warehouse getWarehouse(long warehouseId) {
    Either<String, Map<String, Object>> one = entityServiceWrapper
        .findOne(EntityEnum.WAREHOUSE, warehouseId);
    Warehouse warehouse = null;
    if (one.isRight()) {
      com.calnelor.elephantarchives.entity.Warehouse warehouseModel = com.calnelor.elephantarchives.entity.Warehouse
          .fromOQSMap(one.get());
      RequestBuilder builder = new RequestBuilder()
          .field(EntityMeta.Location.WAREHOUSE_ID.code(), ConditionOp.eq, warehouseModel.getId());
      List<Map<String, Object>> condition = entityServiceWrapper
          .findAllByCondition(EntityEnum.LOCATION, builder.build());
      List<Location> locations = condition.stream()
          .map(l -> {
            return Location.fromOQSMap(l);
          }
          ).collect(Collectors.toList());
      warehouse = converter.to(warehouseModel, locations);
    }
    return warehouse;
  }

  @Override
  public void save(Warehouse warehouse) {
    // A null or zero id marks a new warehouse. Only the warehouse row is created, and the id the
    // store returns is not copied back onto the domain object.
    if (warehouse.getId() == null || warehouse.getId() == 0) {
      com.calnelor.elephantarchives.entity.Warehouse to = this.converter.to(warehouse);
      Map oqsMap = to.toOQSMap();
      // The entries from getAddMap are merged in after toOQSMap, so on a shared key they overwrite
      // the entity's own value.
      oqsMap.putAll(UCenterTokenUtils.getAddMap());
      entityServiceWrapper.create(EntityEnum.WAREHOUSE, oqsMap);
      return;
    }

    // 已有仓库只保存新增的库位
    warehouse.getLocations().stream().filter(l -> l.getId() == 0)
        .forEach(l -> save(l, warehouse));
  }

  /**
   * Creates the location row under the warehouse's id and writes the generated id onto both the
   * domain location and the entity copy; the link rows inserted next depend on that id.
   */
  private void save(com.calnelor.elephant.archives.core.business.location.context.domain.Location location,
      Warehouse warehouse) {
    Location to = this.converter.to(location);
    to.setWarehouseId(warehouse.getId());
    Map oqsMap = to.toOQSMap();
    oqsMap.putAll(UCenterTokenUtils.getAddMap());
    Either<String, Long> either = entityServiceWrapper.create(EntityEnum.LOCATION, oqsMap);
    // Either.get() throws if create returned a Left, so in that case no id is set and no link rows
    // are written.
    location.setId(either.get());
    // The entity copy needs the id as well, because insertLocationOrg reads the location id from
    // it, not from the domain object.
    to.setId(either.get());
    insertLocationOrg(to, location.getOrgIds(), location.getLocationCode());
  }

  /**
   * Creates one LOCATION_ORG row per org id, taking the warehouse id and area from the entity
   * location and the code from the separate argument. An empty list creates nothing, and duplicate
   * ids are not merged here.
   */
  private void insertLocationOrg(Location location, List<Long> orgIds, String locationCode) {
    orgIds.forEach(orgId -> {
      LocationOrg locationOrg = new LocationOrg();
      locationOrg.setWarehouseId(location.getWarehouseId());
      locationOrg.setArea(location.getArea());
      locationOrg.setLocationCode(locationCode);
      locationOrg.setOrgId(orgId);
      // The org name is set only when OrgService finds the org; otherwise the row is stored
      // without a name.
      orgService.getOrgById(orgId).ifPresent(orgDto -> locationOrg.setOrgName(orgDto.getOrgName()));
      locationOrg.setLocationId(location.getId());
      locationOrg.setStatus(UniteIsEnable._1.getCode());
      locationOrg.setType(LocationOrgType._2.getCode());
      Map lo = locationOrg.toOQSMap();
      lo.putAll(UCenterTokenUtils.getAddMap());
      entityServiceWrapper.create(EntityEnum.LOCATION_ORG, lo);
    });
  }

  /**
   * Replaces a location's org links: it deletes every existing LOCATION_ORG row for the location
   * id one at a time, then inserts a row per given org id. The location code comes from the
   * converted domain location because insertLocationOrg takes it as a separate argument.
   */
  @Override
  public void updateLocation(Long locationId, List<Long> orgIds) {
    Location location = findLocationById(locationId);
    com.calnelor.elephant.archives.core.business.location.context.domain.Location to = this.converter
        .to(location);
    RequestBuilder builder = new RequestBuilder()
        .field(EntityMeta.LocationOrg.LOCATION_ID.code(), ConditionOp.eq, locationId);
    // Each match is parsed only to read its id, then deleted on its own.
    entityServiceWrapper.findAllByCondition(EntityEnum.LOCATION_ORG, builder.build())
        .forEach(
            map -> entityServiceWrapper.deleteOne(EntityEnum.LOCATION_ORG, LocationOrg.fromOQSMap(map).getId())
        );
    // The deletes have already run, so an empty orgIds leaves the location with no links at all.
    insertLocationOrg(location, orgIds, to.getLocationCode());
  }

  @Override
  public boolean isExistWarehouseName(long tenantId, String warehouseName) {
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.Warehouse.NAME.code(), ConditionOp.eq, warehouseName)
        .field("tenant_id", ConditionOp.eq, tenantId)
        .build();
    return entityServiceWrapper.countByEntityEnum(EntityEnum.WAREHOUSE, request)  > 0;
  }

  /**
   * Returns null when findOne yields a Left; otherwise returns the Location parsed from the entity
   * map.
   */
  public Location findLocationById(Long locationId) {
    Either<String, Map<String, Object>> one = entityServiceWrapper
        .findOne(EntityEnum.LOCATION, locationId);
    return one.isLeft() ? null : Location.fromOQSMap(one.get());
  }
}
