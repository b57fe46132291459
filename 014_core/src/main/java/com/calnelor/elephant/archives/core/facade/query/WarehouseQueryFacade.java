/*
 * Declares warehouse queries whose results come back as Either values: a Throwable on the left for
 * failure, and the map, list or flag on the right.
 */
package com.calnelor.elephant.archives.core.facade.query;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

/**
 * 仓库相关信息处理接口.
 *
 */
public interface WarehouseQueryFacade {

    Either<Throwable, Map<String, Object>> getWarehouse(final Long id);

    Either<Throwable, List<Map<String, Object>>> listWarehouse(final String houseName);

    Either<Throwable, List<Map<String, Object>>> findStorages();

    Either<Throwable, Boolean> isWareHouseExist(final String houseName);

}
