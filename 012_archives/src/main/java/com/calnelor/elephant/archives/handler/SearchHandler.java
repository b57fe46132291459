/*
 * Runs condition searches for the SEARCH page. It normalizes the requested volume number and adds
 * a voucher entity-type filter for voucher searches before running the default search. It then
 * enriches every returned row in place with volume, warehouse and location data, a voucher status
 * adjusted by the volume's storage status, and the full directory path name. Volume statuses are
 * fetched in one batch, and the directory tree is loaded once per search.
 */
package com.calnelor.elephant.archives.handler;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.port.AlarmService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.facade.query.ArchiveDirectoryQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VolumeQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VoucherQueryFacade;
import com.calnelor.elephant.archives.handler.annotation.PageCode;
import com.calnelor.elephant.archives.handler.dispatch.AbstractPageCodeHandler;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubFieldCondition;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@PageCode(com.calnelor.elephant.archives.constant.PageCode.SEARCH)
public class SearchHandler extends AbstractPageCodeHandler {

    private static final Logger log = LoggerFactory.getLogger(SearchHandler.class);

    private final AlarmService alarmService;
    private final VolumeQueryFacade volumeQueryFacade;
    private final VoucherQueryFacade voucherQueryFacade ;
    private final ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade;
    private final CommonSupport commonSupport;

    @Override
    @SuppressWarnings("checkstyle:magicnumber")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        log.info("索引对象 查询页面 二开start");
        // This must run before the search, since it edits the command's volume-number condition
        // using both query facades.
        commonSupport.handleRequestVolumeNo(cmd, volumeQueryFacade, voucherQueryFacade);
        // The entity code comes from the first sub-entity condition; with none, it defaults to
        // voucherResource, so a request without entity conditions is still treated as a voucher
        // search.
        String entityCode = cmd.getConditionQueryRequest().getConditions().getEntities().stream()
                .map(SubFieldCondition::getCode)
                .findFirst().orElse("voucherResource");
        if (StringUtils.equalsAny(entityCode, "voucherResource")) {
            RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
            // The parser is not used afterward, so the entity_type eq VOUCHER filter reaches the
            // search only through changes made to the parsed request.
            requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.eq, ArchivesTypeEnum.VOUCHER.getValue());
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = super.conditionSearch(cmd);
        // A Left is reported to the alarm service but does not end the method; the following get()
        // then throws, so the caller sees an exception after the warning.
        if (tuple2Either.isLeft()) {
            alarmService.warning("searchHandler:conditionSearch", tuple2Either.getLeft());
        }
        List<Map<String, Object>> archives = tuple2Either.get()._2;
        // Null or empty results are returned as they are, which skips the directory tree load and
        // the volume query.
        if (CollectionUtils.isEmpty(archives)) {
            return tuple2Either;
        }
        Tree<ArchiveDirectoryEntity> directoryTree = commonSupport.getCurrentDirectoryTree();
        final String voucherResourceStatus = "voucherResource.status";
        // Collects the distinct volume ids from the rows, dropping rows with no volume id, so each
        // volume is queried only once.
        Set<Long> volumeIds = archives.stream()
                .map(a -> CommonTools.getLong(a.get("voucherResource.volume_id")))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // No query is sent when no row references a volume.
        List<Map<String, Object>> volumes = CollectionUtils.isEmpty(volumeIds) ? Collections.emptyList() : volumeQueryFacade.listVolume(volumeIds);
        // Maps volume id to status code; if the same id appears twice, the later entry wins.
        Map<Long, String> volumesMap = volumes.stream().collect(Collectors.toMap(k -> CommonTools.getLong(k.get("id")), v -> CommonTools.getString(v.get("status")), (o, n) -> n));

        // The callback edits each row map it receives.
        commonSupport.setVolumeAndWareHouseAndLocation(archives, "voucherResource.volume_id", map -> {
            Long volumeId = CommonTools.getLong(map.get("voucherResource.volume_id"));
            // 凭证状态按册的存储状态调整
            VolumeStatus voucherStatus = EnumUtil.fromCode(VolumeStatus.class, CommonTools.getString(map.get(voucherResourceStatus)));
            // volumesMap.get returns null when the row has no volume id or its volume was not
            // returned, which leaves storageStatus null and the status unchanged.
            VolumeStorageStatus storageStatus = EnumUtil.fromCode(VolumeStorageStatus.class, volumesMap.get(volumeId));
            // Only vouchers whose status is VolumeStatus._2 are overwritten, and the stored value
            // is the storage status description instead of a code; any other status keeps its
            // original code.
            if ((VolumeStatus._2.equals(voucherStatus)) && null != storageStatus) {
                map.put(voucherResourceStatus, storageStatus.getDesc());
            }
            // 拼接档案类别全量路径名字段
            Long directoryId = CommonTools.getLong(map.get("voucherResource.voucherArchiveDirectory.id"));
            // Rows without a directory id get no directory_name.
            if (null != directoryId) {
                // Every row reuses the tree loaded once above.
                List<ArchiveDirectoryEntity> directories = archiveDirectoryQueryFacade.findHierarchyDirectories(directoryTree,directoryId);
                if (CollectionUtils.isNotEmpty(directories)) {
                    // Names are joined with "/" in the order returned, so directories named
                    // Finance then Vouchers give Finance/Vouchers.
                    map.put("directory_name", directories.stream().map(ArchiveDirectoryEntity ::getName).collect(Collectors.joining( "/" )));
                }
            }
        });

        return tuple2Either;
    }

    public SearchHandler(AlarmService alarmService,
                         VolumeQueryFacade volumeQueryFacade, VoucherQueryFacade voucherQueryFacade,
                         ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade, CommonSupport commonSupport) {
        this.alarmService = alarmService;
        this.volumeQueryFacade = volumeQueryFacade;
        this.voucherQueryFacade = voucherQueryFacade;
        this.archiveDirectoryQueryFacade = archiveDirectoryQueryFacade;
        this.commonSupport = commonSupport;
    }

}
