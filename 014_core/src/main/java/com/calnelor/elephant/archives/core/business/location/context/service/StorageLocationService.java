/*
 * Declares location operations: lookup and listing as raw field maps, existence checks by cabinet
 * and by full coordinates, creation on a Warehouse domain object singly or as a grid, paged
 * querying, single and batch deletion, and updating a location's organisation links. Deletion by
 * id reports both a count and a message as a tuple.
 */
package com.calnelor.elephant.archives.core.business.location.context.service;

import com.calnelor.elephant.archives.core.business.location.context.domain.Location;
import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephantarchives.entity.LocationOrg;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

public interface StorageLocationService {
    Map<String, Object> getLocation(Long locationId);

    List<Map<String, Object>> listLocation(Long warehouseId, String cabinetNo);

    Boolean isExistLocation(final LocationDto locationDto, final Long tenantId);

    /**
     * When isBatch is true, the location's row and col give the size of the grid to create rather
     * than one position.
     */
    void createLocation(Warehouse warehouse, Location location, boolean isBatch);

    Boolean isExistCaption(String cabinetNo, Long warehouseId, String area);

    /**
     * 根据条件，分页查询现有库位信息
     *
     * @param conditionQueryRequest 请求体
     * @return
     */
    DataCollection<Map<String, Object>> queryLocations(ConditionQueryRequest conditionQueryRequest);

    /**
     * 根据库位ID，删除对应库位信息
     *
     * @param locationId
     * @return
     */
    Tuple2<Integer, String> deleteLocationById(Long locationId);

    /**
     * 根据库位ID，批量删除库位
     *
     * @param locationIds
     * @return
     */
    Integer deleteLocationByIds(List<Long> locationIds);

    void update(Long locationId, LocationDto locationDto);

    /**
     * Lists the link records of one location in one warehouse, restricted to the
     * LocationOrgType._2 code.
     */
    List<LocationOrg> findLocationOrgById(Long warehouseId, Long locationId);
}
