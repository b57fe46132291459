/*
 * Implements location operations for the signed-in user, whose tenant and id are read from
 * UserInfoHolder on each call. Reads filter by tenant and an enabled status code. listLocation
 * first narrows results to locations linked to the user's organisations through LOCATION_ORG
 * records. Creation checks the requested org ids against the warehouse's virtual organisation,
 * then adds one location or a generated grid to the Warehouse domain object. Deletion goes through
 * LocationRepository, with the tenant and in-use checks kept here, and the batch delete repeats
 * the single delete for each id.
 */
package com.calnelor.elephant.archives.core.business.location.context.service.impl;

import com.google.common.collect.Lists;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.system.UseStatusEnum;
import com.calnelor.elephant.archives.core.business.exception.AuthorizationException;
import com.calnelor.elephant.archives.core.business.exception.warehouse.CabinetHasExistException;
import com.calnelor.elephant.archives.core.business.exception.warehouse.LocationHasExistException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.VirtualOrgService;
import com.calnelor.elephant.archives.core.business.location.context.repository.LocationRepository;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.location.context.service.StorageLocationService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephantarchives.dict.LocationOrgType;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.entity.Location;
import com.calnelor.elephantarchives.entity.LocationOrg;
import com.calnelor.elephantarchives.entity.Warehouse;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LocationServiceImpl implements StorageLocationService {

    private static final Logger log = LoggerFactory.getLogger(LocationServiceImpl.class);
    private final PlainEntityServiceWrapper plainEntityService;
    private final EntityServiceWrapper entityServiceWrapper;
    private final LocationRepository locationRepository;
    private final WarehouseRepository warehouseRepository;
    /**
     * Gives the organisations of a user in a tenant; listLocation uses them to decide which
     * locations are visible.
     */
    private final OrgService orgService;
    /**
     * Gives the organisations under a virtual organisation; createLocation checks requested org
     * ids against them.
     */
    private final VirtualOrgService virtualOrgService;

    /**
     * Returns the location only if it belongs to the current user's tenant and has the
     * UniteIsEnable._1 status code; UserInfoHolder.get() must yield a user, as its tenant id is
     * read directly.
     */
    @Override
    public Map<String, Object> getLocation(final Long locationId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        final RequestBuilder builder = new RequestBuilder()
            .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
            .field("id", ConditionOp.eq, locationId)
            .field("status", ConditionOp.eq, UniteIsEnable._1.getCode());
        return entityServiceWrapper.findOneByCondition(EntityEnum.LOCATION, builder.build());
    }

    /**
     * Resolves visibility in two queries: link records for the user's organisations give location
     * ids, then the locations themselves are loaded by those ids.
     */
    @Override
    public List<Map<String, Object>> listLocation(final Long warehouseId, final String cabinetNo) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // 获取用户名下的所有机构
        final RequestBuilder orgBuilder = new RequestBuilder()
            .field(EntityMeta.LocationOrg.ORG_ID.code(), ConditionOp.in,
                orgService.getOrgs(authorizedUser.getTenantId().longValue(), authorizedUser.getId().longValue()).stream()
                    .map(OrgDto::getOrgId)
                    .collect(Collectors.toList()));
        // Without a warehouse id, links from every warehouse of those organisations count.
        if (warehouseId != null) {
            orgBuilder.field(EntityMeta.LocationOrg.WAREHOUSE_ID.code(), ConditionOp.eq, warehouseId);
        }

        // 根据用户名下的机构， 查询用户机构对应的库位
        final Set<Long> locationIds = entityServiceWrapper.findAllByCondition(EntityEnum.LOCATION_ORG,
            orgBuilder.build()).stream()
            .map(map -> LocationOrg.fromOQSMap(map))
            .map(LocationOrg::getLocationId)
            .collect(Collectors.toSet());

        // The Set drops duplicates when one location is linked to several of the user's
        // organisations; with no ids at all the method stops here and issues no location query.
        if (CollectionUtils.isEmpty(locationIds)) {
            return Collections.emptyList();
        }

        // 根据id，  查询对应的库位
        final RequestBuilder builder = new RequestBuilder()
            .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
            .field("status", ConditionOp.eq, UniteIsEnable._1.getCode())
            .field(EntityMeta.Location.ID.code(), ConditionOp.in, locationIds);

        // The cabinet filter is a like match and also pins warehouse_id to the given warehouseId;
        // with a blank cabinetNo neither condition is added.
        if (StringUtils.isNotBlank(cabinetNo)) {
            builder.field("warehouse_id", ConditionOp.eq, warehouseId);
            builder.field("cabinet_no", ConditionOp.like, cabinetNo);
        }
        final List<Map<String, Object>> list = entityServiceWrapper.findAllByCondition(EntityEnum.LOCATION, builder.build());

        // Adds warehouse_name to each row through a separate warehouse lookup per row, leaving
        // null when that lookup returns null.
        list.forEach(map -> map.put("warehouse_name", Optional.ofNullable(entityServiceWrapper.findOne(EntityEnum.WAREHOUSE, Location.fromOQSMap(map).getWarehouseId(), Warehouse::fromOQSMap)).map(Warehouse::getName).orElse(null)));

        return list;
    }


    /**
     * Throws AuthorizationException unless every requested org id is among the organisations
     * returned for the warehouse's virtual organisation; an empty org id list passes, since
     * containsAll of nothing is true.
     */
    @Override
    public void createLocation(com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse warehouse,
                               com.calnelor.elephant.archives.core.business.location.context.domain.Location location, boolean isBatch) {

        if (!virtualOrgService.getOrgListByVirtualId(warehouse.getTenant().getTenantId(), warehouse.getVirtualOrg().getId(), 0, 2000)
            .stream()
            .map(OrgVirtualOrgStructDTO::getOrgStructId)
            .collect(Collectors.toList())
            .containsAll(location.getOrgIds())) {
            throw new AuthorizationException();
        }

        boolean result = false;

        // In batch mode the template's row and col are the grid size, not a position: the cabinet
        // is refused if it already exists in that area, otherwise every generated cell is added.
        if (isBatch) {
            // 检测仓间是否存在
            if (warehouse.isExistCabinet(location.getArea(), location.getCabinetNo())) {
                throw new CabinetHasExistException(location.getArea(), location.getCabinetNo());
            }
            result = warehouse.addLocations(generateLocations(location));
        } else {
            result = warehouse.addLocation(location);
        }

        // A false result from the Warehouse is reported as LocationHasExistException carrying the
        // template's area, cabinet, row and col.
        if (!result) {
            throw new LocationHasExistException(location.getArea(), location.getCabinetNo(), location.getRow(), location.getCol());
        }
    }

    /**
     * Builds one location per cell of a cols by rows grid, counting both down to 1 with column as
     * the outer loop; for col 2 and row 3 it yields six locations in the order (2,3), (2,2),
     * (2,1), (1,3), (1,2), (1,1) as (col,row). A value below 1 gives an empty list. Each location
     * is given the template's area, cabinet number and org id list.
     */
    private List<com.calnelor.elephant.archives.core.business.location.context.domain.Location> generateLocations(
        final com.calnelor.elephant.archives.core.business.location.context.domain.Location location) {
        final int cols = location.getCol();
        final int rows = location.getRow();

        List<com.calnelor.elephant.archives.core.business.location.context.domain.Location> locationList = Lists.newArrayList();
        for (int col = cols; col >= 1; col--) {
            for (int row = rows; row >= 1; row--) {
                com.calnelor.elephant.archives.core.business.location.context.domain.Location l =
                    new com.calnelor.elephant.archives.core.business.location.context.domain.Location(location.getArea(), location.getCabinetNo(), col, row, location.getOrgIds());
                locationList.add(l);
            }
        }
        return locationList;
    }

    /**
     * True when at least one location in the tenant has this warehouse, cabinet and area; unlike
     * getLocation, no status condition is applied, so locations of any status count.
     */
    @Override
    public Boolean isExistCaption(String cabinetNo, Long warehouseId, String area) {
        IAuthorizedUser user = UserInfoHolder.get();
        IEntityClass storageLocationEntityClass = plainEntityService.getEntityClass("location");
        ConditionQueryRequest storageLocationRequest = new RequestBuilder()
            .field("warehouse_id", ConditionOp.eq, warehouseId)
            .field("cabinet_no", ConditionOp.eq, cabinetNo)
            .field("tenant_id", ConditionOp.eq, user.getTenantId())
            .field("area", ConditionOp.eq, area)
            .build();
        return entityServiceWrapper.count(storageLocationEntityClass, storageLocationRequest).intValue() >= 1;
    }


    /**
     * Delegates to the repository, whose rows already carry org_ids and org_names; no tenant
     * condition is added here, so only the conditions in the request apply.
     */
    @Override
    public DataCollection<Map<String, Object>> queryLocations(ConditionQueryRequest conditionQueryRequest) {

        return locationRepository.findLocationByConditionQueryRequest(conditionQueryRequest);
    }

    /**
     * Tenant ids are compared as strings, so a Long tenant id matches a stored value of another
     * numeric type with the same digits. The tenant check runs only when the location was found;
     * for a missing id the in-use check sees null, and deletion is still attempted, returning 0
     * when deleteOne fails. An in-use location is kept and reported with count 0.
     */
    @Override
    public Tuple2<Integer, String> deleteLocationById(Long locationId) {

        Map<String, Object> locationById = locationRepository.findLocationById(locationId);
        IAuthorizedUser user = UserInfoHolder.get();
        if (!locationById.isEmpty() && !String.valueOf(user.getTenantId()).equals(String.valueOf(locationById.get("tenant_id")))) {
            throw new AuthorizationException();
        }
        Object use = locationById.get("use");
        return UseStatusEnum.USE.getValue().equals(use) ? Tuple.of(0, "已使用的库位不能删除") : Tuple.of(locationRepository.deleteById(locationId), "删除成功");
    }

    /**
     * Sums the first element of each single delete, so in-use or missing locations add 0 without
     * stopping the loop: for ids 1, 2, 3 with 2 in use, the result is 1 + 0 + 1 = 2. An
     * AuthorizationException for any id ends the loop and propagates out of this transactional
     * method.
     */
    @Override
    @Transactional(rollbackFor = RuntimeException.class)
    public Integer deleteLocationByIds(List<Long> locationIds) {

        return locationIds.stream().mapToInt(id -> deleteLocationById(id)._1).sum();
    }

    /**
     * Only the DTO's org ids are passed on; the other LocationDto fields are not read here.
     */
    @Override
    public void update(Long locationId, LocationDto locationDto) {
        warehouseRepository.updateLocation(locationId,locationDto.getOrgIds());
    }

    /**
     * Counts locations in the given tenant matching warehouse, area, cabinet, column and row; the
     * result is true only when that count is below one.
     */
    @Override
    public Boolean isExistLocation(final LocationDto locationDto, final Long tenantId) {
        IEntityClass storageLocationEntityClass = plainEntityService.getEntityClass("location");
        ConditionQueryRequest storageLocationRequest = new RequestBuilder()
            .field("tenant_id", ConditionOp.eq, tenantId)
            .field("warehouse_id", ConditionOp.eq, locationDto.getWarehouseId())
            .field("area", ConditionOp.eq, locationDto.getArea())
            .field("cabinet_no", ConditionOp.eq, locationDto.getCabinetNo())
            .field("col", ConditionOp.eq, locationDto.getCol())
            .field("row", ConditionOp.eq, locationDto.getRow())
            .build();
        return entityServiceWrapper.count(storageLocationEntityClass, storageLocationRequest).intValue() < 1;

    }

    /**
     * Uses the same link conditions as the repository's per-row decoration, so it returns the
     * records behind a row's org_ids and org_names.
     */
    @Override
    public List<LocationOrg> findLocationOrgById(Long warehouseId, Long locationId) {
        RequestBuilder builder = new RequestBuilder()
            .field(EntityMeta.LocationOrg.WAREHOUSE_ID.code(), ConditionOp.eq, warehouseId)
            .field(EntityMeta.LocationOrg.LOCATION_ID.code(), ConditionOp.eq, locationId)
            .field(EntityMeta.LocationOrg.TYPE.code(), ConditionOp.eq, LocationOrgType._2.getCode());
        return entityServiceWrapper.findAllByCondition(EntityEnum.LOCATION_ORG,
            builder.build()).stream()
            .map(LocationOrg::fromOQSMap)
            .collect(Collectors.toList());
    }

    public LocationServiceImpl(final PlainEntityServiceWrapper plainEntityService, final EntityServiceWrapper entityServiceWrapper,
                               final LocationRepository locationRepository, final WarehouseRepository warehouseRepository,
                               OrgService orgService,
                               VirtualOrgService virtualOrgService) {
        this.plainEntityService = plainEntityService;
        this.entityServiceWrapper = entityServiceWrapper;
        this.locationRepository = locationRepository;
        this.warehouseRepository = warehouseRepository;
        this.orgService = orgService;
        this.virtualOrgService = virtualOrgService;
    }
}
