/*
 * Declares location lookups: by id, by warehouse and cabinet number, two existence checks and
 * condition queries. Each returns an Either with a Throwable on the left side for a failure.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

public interface LocationQueryFacade {

    Either<Throwable, Map<String, Object>> getLocation(Long locationId);

    Either<Throwable, List<Map<String, Object>>> listLocation(final Long warehouseId, final String cabinetNo);

    Either<Throwable, Boolean> isExistLocation(LocationDto locationDto, Long tenantId);

    Either<Throwable, Boolean> isExistCaption(String cabinetNo, Long warehouseId, String area);

    Either<Throwable, DataCollection<Map<String, Object>>> queryLocations(ConditionQueryRequest conditionQueryRequest);
}
