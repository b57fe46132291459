/*
 * Serves condition searches on inventoryFlow entities, selected by the @QueryHandler condition on
 * the metadata code rather than by page code. It applies the organization restriction to the
 * command, runs the default entity search, and then writes a location_count into each returned
 * row. The count comes from InventoryRepository, keyed by the row's workflow number.
 */
package com.calnelor.elephant.archives.handler;

import com.calnelor.elephant.archives.core.business.management.context.repository.InventoryRepository;
import com.calnelor.elephant.archives.handler.auth.OrgAuthWrapper;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class InventoryHandler extends AbstractServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(InventoryHandler.class);

    private final OrgAuthWrapper orgAuthWrapper;

    private final InventoryRepository inventoryRepository;

    @Override
    protected Collection<String> pages() {
        // Returning null makes isMatched always false for this handler.
        return null;
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('inventoryFlow')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        // The result of wrap is ignored, so it takes effect only through changes it makes to cmd;
        // it must run before the search for the restriction to be part of the query.
        orgAuthWrapper.wrap(cmd);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = super.conditionSearch(cmd);

        // get() on a Left throws in vavr, so a failed search surfaces as an exception instead of a
        // returned error. Each row costs one repository call.
        tuple2Either.get()._2.forEach(map -> {
            Integer count = inventoryRepository.processLocationCount(MapUtils.getString(map, EntityMeta.InventoryFlow.WORKFLOW_NO.code()));
            // Rows are edited in place, so the same Either that is returned already carries
            // location_count.
            map.put("location_count", count);
        });

        return tuple2Either;
    }

    public InventoryHandler(OrgAuthWrapper orgAuthWrapper,
                            InventoryRepository inventoryRepository) {
        this.orgAuthWrapper = orgAuthWrapper;
        this.inventoryRepository = inventoryRepository;
    }
}
