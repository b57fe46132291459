/*
 * Adjusts paged searches over archive index rows for the voucher search, VAT invoice,
 * grant-authorisation and un-volume pages. PRE steps rewrite the request: they handle a volume
 * number, add paper/electronic and entity-type conditions, or on the un-volume page swap the
 * requested page for a first page of 1000 rows. AFTER steps enrich rows with volume status,
 * directory path and volume number, or on the un-volume page filter rows against a voucher query
 * and cut out the requested page. The un-volume PRE and AFTER steps share the saved page through a
 * thread-local, so the AFTER step must run after the PRE step on the same thread.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.facade.query.ArchiveDirectoryQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VolumeQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VoucherQueryFacade;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.archives.handler.UnVolumeHandler;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubFieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Interceptors bound to the archive index entity; each method is selected by its page code and
 * strategy.
 */
@Component
@MetaCodeInterceptor(entity = EntityEnum.ARCHIVE_INDEX)
public class ArchiveIndexSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ArchiveIndexSearchInterceptor.class);

    /**
     * Reads volume statuses in bulk and single volumes by id.
     */
    private final VolumeQueryFacade volumeQueryFacade;

    private final VoucherQueryFacade voucherQueryFacade;

    /**
     * Resolves a directory id to its chain of parents within the cached directory tree.
     */
    private final ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade;

    private final CommonSupport commonSupport;

    /**
     * Queries account vouchers for the un-volume status filter.
     */
    private final AccountVoucherRepository accountVoucherRepository;

    /** The page asked for on the un-volume page while its search fetches 1000 rows to filter. */
    private static final ThreadLocal<Integer[]> UN_VOLUME_PAGE = new ThreadLocal<>();
    /**
     * desc : 待授权列表
     *
     * @param cmd
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.WAIT_FOR_GRANT_AUTH)
    public void preWaitForGrantAuth(ConditionSearchCmd cmd) {
        // Archive index rows point at their archive through "entity_id", so that column is passed
        // for the exclusion.
        commonSupport.excludeGrantedArchives(cmd, "entity_id");
    }

    /**
     * 会计凭证查询
     * 处理卷号
     * @param cmd
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.VOUCHER_SEARCH)
    public void preSearchVoucher(ConditionSearchCmd cmd){
        log.info("索引对象 查询页面 二开start");
        // Volume number handling comes first, then the paper/electronic status, then the entity
        // type.
        commonSupport.handleRequestVolumeNo(cmd, volumeQueryFacade, voucherQueryFacade);
        //  处理纸质/电子状态条件
        commonSupport.handleRequestPaperOrElecStatus(cmd);
        // 设置 entityType条件码值
        String entityCode = cmd.getConditionQueryRequest().getConditions().getEntities().stream().map(SubFieldCondition::getCode).findFirst().orElse("voucherResource");
        // The code is that of the first sub-entity condition, or voucherResource when there is
        // none; a request with any other sub-entity gets no entity_type condition.
        if (StringUtils.equalsAny(entityCode, "voucherResource")) {
            RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
            requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.eq, ArchivesTypeEnum.VOUCHER.getValue());
        }
    }


    /**
     * 查询凭证之后 处理状态和目录
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.VOUCHER_SEARCH, strategy = StrategyEnum.AFTER)
    public void afterSearchVoucher(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){
        // Needs a Right result, as get() on a Left throws.
        List<Map<String, Object>> archives = either.get()._2;
        // An empty page has nothing to enrich, so the directory tree and volumes are never loaded.
        if (CollectionUtils.isEmpty(archives)) {
            return;
        }
        //  目录缓存
        Tree<ArchiveDirectoryEntity> directoryTree = commonSupport.getCurrentDirectoryTree();
        //  凭证状态为 VolumeStatus._2 时，状态改用卷库存状态（VolumeStorageStatus）的描述
        Set<Long> volumeIds = archives.stream().map(data -> CommonTools.getLong(data.get("voucherResource.volume_id"))).filter(Objects::nonNull).collect(Collectors.toSet());
        // Skips the volume query when no row carries a volume id.
        List<Map<String, Object>> volumes = CollectionUtils.isEmpty(volumeIds) ? Collections.emptyList() : volumeQueryFacade.listVolume(volumeIds);
        String voucherResourceStatus = "voucherResource.status";
        // Maps volume id to its status code; when an id repeats, the later entry wins.
        Map<Long, String> volumesMap = volumes.stream().collect(Collectors.toMap(k -> CommonTools.getLong(k.get("id")), v -> CommonTools.getString(v.get("status")), (k, v) -> v));
        // The callback receives row maps and rewrites them in place.
        commonSupport.setVolumeAndWareHouseAndLocation(archives, "voucherResource.volume_id", (map) -> {
            Long volumeId = CommonTools.getLong(map.get("voucherResource.volume_id"));
            VolumeStatus voucherStatus = EnumUtil.fromCode(VolumeStatus.class, CommonTools.getString(map.get("voucherResource.status")));
            VolumeStorageStatus storageStatus = EnumUtil.fromCode(VolumeStorageStatus.class, volumesMap.get(volumeId));
            // Only a voucher in VolumeStatus._2 whose volume status code matches a
            // VolumeStorageStatus gets that status's description; a missing volume or unmatched
            // code leaves the status as it was.
            if (VolumeStatus._2.equals(voucherStatus) && null != storageStatus) {
                map.put("voucherResource.status", storageStatus.getDesc());
            }
            /*
             * directory_name 目录全路径
             * */
            Long directoryId = CommonTools.getLong(map.get("voucherResource.voucherArchiveDirectory.id"));
            // Rows without a directory id get no directory_name.
            if (null != directoryId) {
                List<ArchiveDirectoryEntity> directories = archiveDirectoryQueryFacade.findParentDirectories(directoryTree,directoryId );
                if (CollectionUtils.isNotEmpty(directories)) {
                    // Names along the parent chain joined with "/"; an empty chain leaves
                    // directory_name unset.
                    map.put("directory_name",directories.stream().map(ArchiveDirectoryEntity::getName).collect(Collectors.joining("/")));
                }

            }
        });
    }

    /**
     * Same volume-number handling as the voucher search, without the status and entity-type
     * conditions.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.E_VAT_INVOICE)
    public void preVatInvoice(ConditionSearchCmd cmd){
        commonSupport.handleRequestVolumeNo(cmd,volumeQueryFacade,voucherQueryFacade);
    }

    @PageInterceptor(pageCode = ConfigPageCodeEnum.E_VAT_INVOICE, strategy = StrategyEnum.AFTER)
    public void afterVatInvoice(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){
        // One volume lookup per row, and only for rows whose volume id passes
        // NumberUtils.isPositive; other rows stay unchanged.
        either.get()._2().forEach(map -> {
            Long volumeId = MapUtils.getLong(map, "voucherResource.volume_id");
            if (NumberUtils.isPositive(volumeId)){
                Volume volume = volumeQueryFacade.findById(volumeId);
                // Writes the volume number under the Volume entity's VOLUME_NO code.
                map.put(EntityMeta.Volume.VOLUME_NO.code(),volume.getVolumeNo());
            }

        });
    }


    /**
     * Must run before afterUnVolume on the same thread, which reads and clears the page saved
     * here.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.UN_VOLUME)
    public void preUnVolume(ConditionSearchCmd cmd){
        // 取 entity 码值
        String entityCode = cmd.getConditionQueryRequest().getConditions().getEntities().stream().map(SubFieldCondition::getCode).findAny().orElse("voucherResource");
       // With a sub-entity other than voucherResource the status filter is applied after the
       // search instead, so the first 1000 rows are fetched so that filtering has enough to keep;
       // the page asked for is cut from the filtered rows afterwards.
       if (isFilter(cmd)) {
           // Saves pageNo then pageSize; e.g. a request for page 3 of size 20 stores {3, 20}, and
           // the search then runs as page 1 of size 1000.
           UN_VOLUME_PAGE.set(new Integer[]{cmd.getConditionQueryRequest().getPageNo(), cmd.getConditionQueryRequest().getPageSize()});
           cmd.getConditionQueryRequest().setPageNo(1);
           cmd.getConditionQueryRequest().setPageSize(1000);
       } else {
           // Clears any page left on this thread by an earlier request, so afterUnVolume does not
           // cut this result.
           UN_VOLUME_PAGE.remove();
           // 加上状态和 entityType 条件
           RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
           // Status and entity-type conditions go into the request only in this branch; the other
           // branch filters after the search.
           requestParser.subField(entityCode, EntityMeta.BaseVoucher.STATUS.code(), ConditionOp.eq, VolumeStatus._1.getCode());
           requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.eq, ArchivesTypeEnum.VOUCHER.getValue());
       }
    }

    /**
     * desc : 待装卷
     *
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.UN_VOLUME,strategy = StrategyEnum.AFTER)
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> afterUnVolume(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {

        // Needs a Right result, as get() on a Left throws.
        List<Map<String, Object>> archives = either.get()._2;
        Integer[] page = UN_VOLUME_PAGE.get();
        // Cleared at once so the saved page cannot carry over to a later request on this thread.
        UN_VOLUME_PAGE.remove();
        // Rows without a voucherResource.id are ignored; if none remain only the page asked for
        // is cut from the search result.
        Set<Long> voucherIds = archives.stream().map(k -> MapUtils.getLong(k, "voucherResource.id")).filter(Objects::nonNull).collect(Collectors.toSet());
        // 没有凭证不用再继续
        if (CollectionUtils.isEmpty(voucherIds)) {
            // cutPage leaves the rows as they are when no page was saved.
            cutPage(archives, page);
            return either;
        }
        // Recomputed from the same request, so it picks the same branch preUnVolume took.
        if (isFilter(cmd)) {

            // Keeps the fetched voucher ids that have status VolumeStatus._1 and custody form
            // CustodyFormType._2; the sort orders only the query result, while the rows keep their
            // search order.
            RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, voucherIds)
                    .field("status", ConditionOp.eq, VolumeStatus._1.getCode())
                    .field(EntityMeta.BaseVoucher.CUSTODY_FORM_TYPE.code(), ConditionOp.eq, CustodyFormType._2.getCode())
                    .sortAsc(EntityMeta.BaseVoucher.VOUCHER_NO.code());

            List<AccountVoucher> vouchers = accountVoucherRepository.listAccountVouchers(builder.build());

            Iterator<Map<String, Object>> iterator = archives.iterator();
            // List.contains scans the whole list once for each row.
            List<Long> idLists = vouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
            while (iterator.hasNext()) {
                // Removes rows in place through the iterator; a row with no voucherResource.id is
                // read as 0 here.
                if (!idLists.contains(MapUtils.getLongValue(iterator.next(), "voucherResource.id"))) iterator.remove();
            }
            // Replaces the total with the count that survives the filter of the fetched rows (at
            // most 1000), not the full match count.
            int total = archives.size();
            // Counted before cutting; e.g. 150 surviving rows with saved page {3, 20} report a
            // total of 150 and keep only what UnVolumeHandler.pageOf returns for page 3 of size
            // 20.
            cutPage(archives, page);
            // A new Right carries the recounted total in place of the search's count.
            return Either.right(Tuple.of(total, archives));
        }
        // Without the filter, the search result goes back untouched.
        return either;
    }

    /** Keeps only the page asked for, in place; without one the rows stay as they are. */
    private static void cutPage(List<Map<String, Object>> rows, Integer[] page) {
        // The page is copied into a new list before clearing, so the kept rows survive the
        // clearing of the list they were taken from.
        if (page != null) {
            List<Map<String, Object>> kept = new ArrayList<>(UnVolumeHandler.pageOf(rows, page[0], page[1]));
            rows.clear();
            rows.addAll(kept);
        }
    }

    /**
     * True when the sub-entity code, any one of them or voucherResource when there is none, is not
     * voucherResource; both un-volume steps rely on it to take the same branch.
     */
    private boolean isFilter(ConditionSearchCmd cmd) {
        String entityCode = cmd.getConditionQueryRequest().getConditions().getEntities().stream().map(SubFieldCondition::getCode).findAny().orElse("voucherResource");
         return !StringUtils.equalsAny(entityCode, "voucherResource");
    }

    /**
     * Constructor injection of the five collaborators used above.
     */
    public ArchiveIndexSearchInterceptor(VolumeQueryFacade volumeQueryFacade, VoucherQueryFacade voucherQueryFacade, ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade, CommonSupport commonSupport, AccountVoucherRepository accountVoucherRepository) {
        this.volumeQueryFacade = volumeQueryFacade;
        this.voucherQueryFacade = voucherQueryFacade;
        this.archiveDirectoryQueryFacade = archiveDirectoryQueryFacade;
        this.commonSupport = commonSupport;
        this.accountVoucherRepository = accountVoucherRepository;
    }
}
