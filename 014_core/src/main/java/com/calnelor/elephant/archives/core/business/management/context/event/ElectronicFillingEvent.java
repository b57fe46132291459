package com.calnelor.elephant.archives.core.business.management.context.event;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 交接单填充; an MQ consumer reads it back through its setters ("electron" is the flag).
 **/
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ElectronicFillingEvent {

    private String progressKey;
    private Integer rows;
    private Long directoryId;
    private ConditionQueryRequest request;
    /**
     * Serialized whole into the MQ body when the queue is on; the flag picks "batchFilingElectron"
     * over "batchReceivePaper".
     */
    private boolean isElectron;

    private Long userId;
    private Long tenantId;

}
