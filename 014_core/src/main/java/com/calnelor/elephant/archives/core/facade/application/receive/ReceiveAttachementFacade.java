/*
 * Declares attachment receiving: a list of attachment entities goes in, and an outer response
 * wrapping a list of individual receive responses comes back.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

public interface ReceiveAttachementFacade {
    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveAttachements(List<AttachementEntity> entitys);
}
