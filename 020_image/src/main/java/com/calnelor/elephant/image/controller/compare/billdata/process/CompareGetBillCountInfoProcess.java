/*
 * Answers the compare bill summary counts by handing the whole request to
 * DefaultCompareGetBillCountInfoProcess and returning its response unchanged; it adds no checks of
 * its own.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSummaryCount;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.controller.compare.billdata.process.countinfo.DefaultCompareGetBillCountInfoProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The compare bill counts of the user: the default count process.
 */
@Service
public class CompareGetBillCountInfoProcess extends AbstractProcess<GetCountInfoRequest, BillSummaryCount> {

    @Autowired
    private DefaultCompareGetBillCountInfoProcess defaultCompareGetBillCountInfoProcess;

    @Override
    protected CommonResponse<BillSummaryCount> process(GetCountInfoRequest req) throws RuntimeException {
        // Called through execute, the delegate's public entry, and the delegate's response is
        // passed back as is.
        return defaultCompareGetBillCountInfoProcess.execute(req);
    }
}
