/*
 * Declares two bill operations: fetching ticket data, which returns a vavr Tuple2 pairing a string
 * with BillTicketBean entries, and committing bill data, which returns a fastjson JSONObject.
 */
package com.calnelor.elephant.wilmar.image.core.expand;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BaseBillCommitRequestBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillTicketBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.GetTicketListRequestBean;

import io.vavr.Tuple2;

import java.util.List;

/**
 * Both methods scope by tenant id and user code; only getTicketList also takes a user id, and only
 * billDataCommit takes a bill id and a source string.
 */
public interface BillDataService {

    /**
     * 获取票据信息
     */
    Tuple2<String, List<BillTicketBean>> getTicketList(GetTicketListRequestBean requestBean, Long tenantId, Long userId, String userCode);

    /**
     * 上送结算系统，获取智能勾票流水号
     */
    JSONObject billDataCommit(BaseBillCommitRequestBean requestBean, Long billId, Long tenantId, String userCode, String source);
}
