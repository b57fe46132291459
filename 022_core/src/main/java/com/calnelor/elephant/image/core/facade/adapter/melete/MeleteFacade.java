/*
 * Tenant-scoped OCR port: submit a request for a task id, then fetch results for one or many task
 * ids.
 */
package com.calnelor.elephant.image.core.facade.adapter.melete;

import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResult;

import java.util.List;
import java.util.Optional;

public interface MeleteFacade {

    Optional<String> sendOCR(
        Long tenantId, MeleteRequest meleteRequest);

    Optional<MeleteResult> selectResult(Long tenantId, String taskId);

    List<MeleteResult> selectResult(Long tenantId, String[] taskId);
}
