/*
 * Serves the UNVOLUME page's condition search for archive rows by delegating to the inherited
 * conditionSearch and narrowing its results. When the first requested entity is voucherResource,
 * which is also the default when none is given, conditions on voucher status and archive entity
 * type are added before the search. For any other entity the caller's page is set aside and one
 * large page is fetched. Rows are kept only when their linked voucher passes a repository lookup
 * on status and custody form, and the caller's page is then cut from the remaining rows with
 * pageOf. Search failures raise a warning alarm and are returned unchanged.
 */
package com.calnelor.elephant.archives.handler;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.AlarmService;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.handler.annotation.PageCode;
import com.calnelor.elephant.archives.handler.dispatch.AbstractPageCodeHandler;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@PageCode(value = com.calnelor.elephant.archives.constant.PageCode.UNVOLUME)
public class UnVolumeHandler extends AbstractPageCodeHandler {

    private final static Logger log = LoggerFactory.getLogger(UnVolumeHandler.class);

    private final AlarmService alarmService;
    private final AccountVoucherRepository accountVoucherRepository;

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        // Only the first entity decides the branch; with no entities the code falls back to
        // voucherResource, which takes the unfiltered path.
        String entityCode = cmd.getConditionQueryRequest().getConditions().getEntities().stream().map(entity -> entity.getCode()).findFirst().orElse("voucherResource");

        boolean needFilter = false;
        // These hold the caller's page only on the filtering path; otherwise they stay null, and
        // only pageOf reads them.
        Integer pageNo = null;
        Integer pageSize = null;
        if (StringUtils.equalsAny(entityCode, "voucherResource")) {
            //查询状态正式
            RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
            requestParser.subField(
                    entityCode,
                    EntityMeta.BaseVoucher.STATUS.code(),
                    ConditionOp.eq,
                    VolumeStatus._1.getCode());

            requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.eq, ArchivesTypeEnum.VOUCHER.getValue());
        } else {
            // other entities are filtered afterwards, so fetch a larger page
            needFilter = true;
            // Rows are dropped after the search, so a normal page could come back nearly empty. A
            // 1000-row page gives the post-filter enough rows to keep. Rows past 1000 are never
            // seen. The requested page is cut from the filtered rows afterwards.
            pageNo = cmd.getConditionQueryRequest().getPageNo();
            pageSize = cmd.getConditionQueryRequest().getPageSize();
            // This overwrites the request held by cmd, so the saved pageNo and pageSize are the
            // only record of the page that was asked for.
            cmd.getConditionQueryRequest().setPageNo(1);
            cmd.getConditionQueryRequest().setPageSize(1000);
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = super.conditionSearch(cmd);

        if (tuple2Either.isLeft()) {
            // The Left message goes to the alarm under the archiveIndexHandler key and is then
            // returned as is.
            alarmService.warning("archiveIndexHandler", tuple2Either.getLeft());
            return tuple2Either;
        }

        List<Map<String, Object>> archives = tuple2Either.get()._2;

        // Rows without a voucherResource.id value are skipped, and duplicate ids collapse in the
        // set.
        Set<Long> voucherIds = archives.stream().map(map -> MapUtils.getLong(map, "voucherResource.id")).filter(Objects::nonNull).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(voucherIds)) {
            // There is nothing to filter against, so on the filtering path the engine's total is
            // kept and only the requested slice of the fetched rows is returned.
            if (needFilter) {
                return Either.right(Tuple.of(tuple2Either.get()._1, pageOf(archives, pageNo, pageSize)));
            }
            return tuple2Either;
        }

        if (needFilter) {
            //非正式数据, 需要过滤
            ConditionQueryRequest queryRequestCondition = new RequestBuilder()
                    .field("id", ConditionOp.in, voucherIds)
                    .field("status", ConditionOp.eq, VolumeStatus._1.getCode())
                    .field(EntityMeta.BaseVoucher.CUSTODY_FORM_TYPE.code(), ConditionOp.eq, CustodyFormType._2.getCode())
                    .sortAsc(EntityMeta.BaseVoucher.VOUCHER_NO.code())
                    .build();

            // A voucher is found only if its id came from the rows, its status is VolumeStatus._1
            // and its custody form is CustodyFormType._2. The voucher-number sort does not reorder
            // archives, which keep the search order.
            List<AccountVoucher> vouchers = accountVoucherRepository.findAccountVouchers(queryRequestCondition);

            Iterator<Map<String, Object>> iterator = archives.iterator();
            List<Long> idLists = vouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
            while (iterator.hasNext()) {
                // getLongValue reads a missing id as 0, so such a row survives only if a found
                // voucher has id 0.
                if (!idLists.contains(MapUtils.getLongValue(iterator.next(), "voucherResource.id"))) {
                    iterator.remove();
                }
            }
            // The total becomes the count left after filtering the fetched rows, not the engine's
            // full total. For example, 1000 fetched and 40 kept gives a total of 40.
            return Either.right(Tuple.of(archives.size(), pageOf(archives, pageNo, pageSize)));
        }

        // For voucherResource the status filter was applied in the query itself, so the result
        // passes through untouched.
        return tuple2Either;
    }


    /** The page asked for of the filtered rows; without a page size, all of them. */
    public static List<Map<String, Object>> pageOf(List<Map<String, Object>> rows, Integer pageNo, Integer pageSize) {
        if (pageSize == null || pageSize <= 0) {
            return rows;
        }
        // A null page number or one below 1 counts as page 1.
        int page = (pageNo == null || pageNo < 1) ? 1 : pageNo;
        // Long arithmetic keeps page times size from overflowing. Both bounds are clamped to the
        // row count, so a page past the end gives an empty list. For example, 45 rows with page 3
        // and size 20 give from 40 and to 45, which is five rows.
        int from = (int) Math.min((long) (page - 1) * pageSize, rows.size());
        int to = (int) Math.min((long) from + pageSize, rows.size());
        return rows.subList(from, to);
    }

    public UnVolumeHandler(AlarmService alarmService, AccountVoucherRepository accountVoucherRepository) {
        this.alarmService = alarmService;
        this.accountVoucherRepository = accountVoucherRepository;
    }


}
