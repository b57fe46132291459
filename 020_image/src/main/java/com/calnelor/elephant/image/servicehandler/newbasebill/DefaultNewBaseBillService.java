/*
 * Prepares bill condition searches before they run and reports whether a search may proceed.
 * handleConditionSearch parses the request into a RequestParser and removes page_code. It then
 * adds page-specific conditions through customConditionSearch. If the dictionary enables
 * organisation query for the page and tenant, it also limits results to the user's organisations.
 * A false return means the search must not run.
 */
package com.calnelor.elephant.image.servicehandler.newbasebill;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.service.export.ClassifiedRecord;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * 默认条件查询处理
 */
@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class DefaultNewBaseBillService {

    private final OrgUtils orgUtils;

    private final DictionaryService dictionaryService;

    /**
     * 自定义查询处理
     *
     * @param user          用户
     * @param pageCode      页面编码
     * @param requestParser 查询条件
     * @return 是否允许查询
     */
    public boolean customConditionSearch(IAuthorizedUser user, String pageCode, RequestParser requestParser) {

        //根据pageCode添加不同的查询条件
        if (PageCodeEnum.SCAN.getCode().equals(pageCode)) {
            // Only the first requested status is checked: an empty list or an initial status of _0
            // sorts by scan creation time, and any other status sorts by bill data time.
            List<String> billStatus = requestParser.value(EntityMeta.BaseBill.BILL_DATA_STATUS.code());
            //查那些扫的
            requestParser.field(EntityMeta.BaseBill.SCAN_USER_ID.code(), ConditionOp.eq, new Object[]{user.getId()});
            //非初始状态按单据时间排序，否则按扫描创建时间排序
            if (ValidatorUtil.isNotEmpty(billStatus) && !BillDataStatus._0.getCode().equals(billStatus.get(0))) {
                requestParser.sort(EntityMeta.BaseBill.BILL_DATA_TIME.code(), "desc");
            } else {
                requestParser.sort(EntityMeta.BaseBill.SCAN_CREATE_TIME.code(), "desc");
            }
        }

        // This always returns true, so the caller never stops at this step.
        return true;
    }

    public boolean handleConditionSearch(IAuthorizedUser user, String pageCode, ConditionQueryRequest request) {
        RequestParser requestParser = RequestParser.parse(request);

        // The page code is passed separately as pageCode, so it is removed here to keep it out of
        // the query conditions.
        requestParser.removeField("page_code");

        //自定义查询
        boolean flag = customConditionSearch(user, pageCode, requestParser);
        if (!flag) {
            return false;
        }

        //判断是否开启组织查询
        boolean isOpenOrgQuery = dictionaryService.isOpenOrgQuery(pageCode, user.getTenantId(), user.getTenantCode());
        if (isOpenOrgQuery) {
            List<Long> orgIds = orgUtils.getCurrentUserOrgIds(user.getTenantId(), user.getId());
            //如果开启组织查询，但是没有组织id，那么就返回false
            if (ValidatorUtil.isEmpty(orgIds)) {
                return false;
            }
            // An in-condition limits results to bills whose ORG_ID is one of the user's
            // organisations.
            requestParser.field(EntityMeta.BaseBill.ORG_ID.code(), ConditionOp.in, orgIds);
        }


        return true;
    }

    /**
     * Records pass through unchanged.
     */
    public ClassifiedRecord wrapper(ClassifiedRecord record) {
        return record;
    }
}
