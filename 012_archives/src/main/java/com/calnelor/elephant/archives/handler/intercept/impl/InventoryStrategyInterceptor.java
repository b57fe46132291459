/*
 * After each inventory-flow search, adds location_count to every returned row, using the
 * InventoryRepository count for that row's workflow number. It overrides afterCompletion, so it
 * applies to searches on this entity without filtering by page code. The row maps are edited in
 * place.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.InventoryRepository;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

@Service
@MetaCodeInterceptor(entity = EntityEnum.INVENTORY_FLOW)
@Slf4j
public class InventoryStrategyInterceptor extends AbsPageSearchStrategyInterceptor {
    private final InventoryRepository inventoryRepository;

    public InventoryStrategyInterceptor(InventoryRepository inventoryRepository) {
        this.inventoryRepository = inventoryRepository;
    }

    @Override
    public void afterCompletion(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> result) {
        // There is one repository call per row, so a page of 50 rows makes 50 calls.
        result.get()._2.forEach(map -> {
            // MapUtils.getString returns null when the workflow-number key is absent, and that
            // null is passed to the repository as is.
            Integer count = inventoryRepository.processLocationCount(MapUtils.getString(map, EntityMeta.InventoryFlow.WORKFLOW_NO.code()));
            map.put("location_count", count);
        });
    }
}
