/*
 * Serves condition searches for an entity by passing the command to commonSupport together with
 * the volume and voucher query facades, then running the inherited search. A failed search raises
 * a warning and is returned as is. On success, each result row whose volume id passes the
 * positivity check gets that volume's number added under the volume-number metadata code.
 */
package com.calnelor.elephant.archives.handler.process.archiveindex;

import com.calnelor.elephant.archives.core.business.infrastructure.port.AlarmService;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.archives.core.facade.query.VolumeQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VoucherQueryFacade;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Dispatch(isDefault = true)
public class ElectronicVatInvoiceProcess extends DefaultEntityServiceHandler {

    private final AlarmService alarmService;

    private final VolumeQueryFacade volumeQueryFacade;

    private final VoucherQueryFacade voucherQueryFacade;

    private final CommonSupport commonSupport;

    public ElectronicVatInvoiceProcess(AlarmService alarmService, VolumeQueryFacade volumeQueryFacade, VoucherQueryFacade voucherQueryFacade, CommonSupport commonSupport) {
        this.alarmService = alarmService;
        this.volumeQueryFacade = volumeQueryFacade;
        this.voucherQueryFacade = voucherQueryFacade;
        this.commonSupport = commonSupport;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd conditionSearchCmd) {
        // This runs before the inherited search, so that search receives the command as
        // commonSupport left it.
        commonSupport.handleRequestVolumeNo(conditionSearchCmd, volumeQueryFacade, voucherQueryFacade);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = super.conditionSearch(conditionSearchCmd);
        if (tuple2Either.isLeft()) {
            // The error text is sent as a warning, and the same Left value goes back to the
            // caller.
            alarmService.warning("ElectronicVatInvoiceHandler:conditionSearch", tuple2Either.getLeft());
            return tuple2Either;
        }

        // fill in the volume number for records that belong to a volume
        List<Map<String, Object>> result = tuple2Either.get()._2;
        result.forEach(map -> {
            // MapUtils.getLong gives null when the key is absent or its value cannot be read as a
            // number.
            Long volumeId = MapUtils.getLong(map, "voucherResource.volume_id");
            if (NumberUtils.isPositive(volumeId)) {
                // There is one lookup per matching row, so rows that share a volume fetch it
                // again.
                Volume volume = volumeQueryFacade.findById(volumeId);
                map.put(EntityMeta.Volume.VOLUME_NO.code(), volume.getVolumeNo());
            }
        });
        // The row maps were changed in place, so the original Either now carries the added volume
        // numbers.
        return tuple2Either;
    }
}
