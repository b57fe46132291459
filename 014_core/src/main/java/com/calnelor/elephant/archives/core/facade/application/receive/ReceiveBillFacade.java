/*
 * Declares bill receiving: a list of bill entities goes in, and an outer response wrapping a list
 * of per-item receive responses comes back.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.entity.BillEntity;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

public interface ReceiveBillFacade {
    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveBills(List<BillEntity> entitys);
}
