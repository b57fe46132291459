/*
 * Adjusts paged searches over account vouchers for several configured pages, either before the
 * search by rewriting its conditions or after it by enriching the returned rows. Each public
 * method is bound by its PageInterceptor annotation to one page code and a PRE or AFTER strategy,
 * and methods naming no strategy take the annotation's default. The bill-sorting step turns a bill
 * number into the ids of the vouchers linked to that bill and narrows the search to them. The
 * other steps hand the command, or the rows from the Right side of the search result, to
 * CommonSupport.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.entity.BillEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.BillRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * desc : 会计凭证 分页查询拦截器
 */
@Component
@MetaCodeInterceptor(entity = EntityEnum.ACCOUNT_VOUCHER)
public class AccountVoucherSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AccountVoucherSearchInterceptor.class);

    /**
     * Helper holding the request-rewriting and row-enrichment steps; each of the four interceptors
     * here delegates to it.
     */
    private final CommonSupport commonSupport;
    /**
     * Looks up a bill by its number within the current user's tenant.
     */
    private final BillRepository billRepository;
    /**
     * Gives the archive index entries linked to a bill; their voucher ids become the search
     * condition.
     */
    private final RelationRepository relationRepository;

    /**
     * desc : 待授权列表
     * @param cmd
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.WAIT_FOR_GRANT_AUTH)
    public void waitForGrantAuth(ConditionSearchCmd cmd) {
        // Passes "id" as the column that identifies the voucher in this entity's rows; the
        // archive-index interceptor passes "entity_id" for the same step.
        commonSupport.excludeGrantedArchives(cmd, "id");
        // Runs after the exclusion step, on the same command.
        commonSupport.exchangeRelationFieldVoucherId(cmd);
    }

    /**
     * desc : 批量授权
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.WAIT_FOR_GRANT_AUTH, strategy = StrategyEnum.AFTER)
    public void waitForGrantAuth(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {
        // Needs a Right result, since vavr's get() on a Left throws. The rows carry their volume
        // in "volume_id", and the callback is empty, so no extra per-row work is added here.
        commonSupport.setVolumeAndWareHouseAndLocation(either.get()._2, "volume_id", (data) -> {
        });
    }


    /**
     * desc : 电子归档成功 设置目录全路径
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ELECTRONIC_FILING_SUCCESS, strategy = StrategyEnum.AFTER)
    public void electronicFilingSuccess(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {

        // Directory path comes from the voucherArchiveDirectory field with "/" as separator; the
        // callback adds nothing.
        commonSupport.setDirectoryFullPath(cmd, either.get()._2,
                "voucherArchiveDirectory", "/",
                (data) -> {
                });
    }

    /**
     *  档案分拣 取票据数据
     * @param cmd
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ARCHIVES_SORTING_BILL, strategy = StrategyEnum.PRE)
    public void preArchivesSortingBill(ConditionSearchCmd cmd) {

        // The method returns nothing, so the conditions added through this parser are how it
        // changes the search.
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());

        // 查询到锚点fieldCondition
        Optional<FieldCondition> fieldCondition = requestParser.getField("bill_no");
        //  有、且不为空，查询票据、将结果按原条件查询
        if (fieldCondition.isPresent() && StringUtils.isNotBlank(fieldCondition.get().getValue().stream().findFirst().get())) {
            // Precondition: the bill_no condition holds at least one value, as findFirst().get()
            // throws on an empty list; only the first value is used.
            String billNo = fieldCondition.get().getValue().stream().findFirst().get();
            //  查询票据
            BillEntity bill = billRepository.findByBillNo(billNo, UserInfoHolder.get().getTenantId());
            // A bill number was given but no bill exists in this tenant, so the search is pinned
            // to id -1 rather than run on the other conditions alone.
            if (bill == null) {
                requestParser.field("id", ConditionOp.eq, -1L);
                return;
            }
            // Entries are looked up by the bill's id together with the BILL archive type.
            List<ArchiveIndex> indexes = relationRepository.findArchiveIndex(bill.getId(), ArchivesTypeEnum.BILL.getValue());
            // Same pinning to id -1 when the bill has no linked archive index entries.
            if (CollectionUtils.isEmpty(indexes)) {
                requestParser.field("id", ConditionOp.eq, -1L);
                return;
            }
            // 将结果按原条件查询
            requestParser.field(EntityMeta.BaseVoucher.ID.code(), ConditionOp.in,
                    indexes.stream().map(ArchiveIndex::getVoucherId).collect(Collectors.toList()));
        }

    }

    /**
     * 电票接收
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ELECTRONIC_RECEIVE,strategy = StrategyEnum.AFTER)
    public void afterElectronicReceive(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){
        // Rows come from the Right side of the result; paper receiving below uses the same step.
        commonSupport.setExceptionList(either.get()._2);
    }

    /**
     * 纸票接收
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.PAPER_RECEIVE,strategy = StrategyEnum.AFTER)
    public void afterPaperReceive(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){
        commonSupport.setExceptionList(either.get()._2);
    }

    /**
     * Constructor injection of the three collaborators used above.
     */
    public AccountVoucherSearchInterceptor(CommonSupport commonSupport, BillRepository billRepository, RelationRepository relationRepository) {
        this.commonSupport = commonSupport;
        this.billRepository = billRepository;
        this.relationRepository = relationRepository;
    }
}
