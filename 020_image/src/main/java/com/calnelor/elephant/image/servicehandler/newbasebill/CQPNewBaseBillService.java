/*
 * Adjusts list search conditions for the CQP tenant on top of the default new base bill service.
 * On the scan page it limits results to bills scanned by the current user, drops the image id
 * condition for returned bills, and picks the sort field from the first requested status. On every
 * page it then strips the page_code field from the request.
 */
package com.calnelor.elephant.image.servicehandler.newbasebill;

import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;

import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "CQP")
@Service
public class CQPNewBaseBillService extends DefaultNewBaseBillService {

    /**
     * Passes both dependencies unchanged to the default service.
     */
    public CQPNewBaseBillService(OrgUtils orgUtils, DictionaryService dictionaryService) {
        super(orgUtils, dictionaryService);
    }


    @Override
    public boolean customConditionSearch(IAuthorizedUser user, String pageCode, RequestParser requestParser) {
        // Edits the request inside the command in place; always returns true. The base
        // handleConditionSearch runs this, then adds the organization filter.
        //扫描列表按当前扫描人过滤并排序
        if (PageCodeEnum.SCAN.getCode().equals(pageCode)) {
            List<String> billStatus = requestParser.value(EntityMeta.BaseBill.BILL_DATA_STATUS.code());
            // A missing or empty status list yields null, so neither status check below matches
            // it.
            String firstStatus = (billStatus == null || billStatus.isEmpty()) ? null : billStatus.get(0);
            // Reads the first status value, if any; for the
            // returned status the image id condition is removed.
            if (ValidatorUtil.isNotEmpty(firstStatus)&& BillDataStatusEnum.BEEN_RETURNED.getCode().toString().equals(firstStatus)){
                requestParser.removeField(EntityMeta.BaseBill.IMAGE_ID.code());
            }

            // Adds an equality condition, so only rows whose scan user id equals the caller's id
            // remain.
            requestParser.field(EntityMeta.BaseBill.SCAN_USER_ID.code(), ConditionOp.eq, user.getId());
            // With no status given, firstStatus is null and equals returns false, so the list
            // sorts by bill data time, newest first; only status 0 sorts by scan create time.
            if (!BillDataStatus._0.getCode().equals(firstStatus)) {
                requestParser.sort(EntityMeta.BaseBill.BILL_DATA_TIME.code(), "desc");
            } else {
                requestParser.sort(EntityMeta.BaseBill.SCAN_CREATE_TIME.code(), "desc");
            }
        }
        // Runs for every page code, after any scan-page conditions are added.
        requestParser.removeField("page_code");
        return true;
    }
}
