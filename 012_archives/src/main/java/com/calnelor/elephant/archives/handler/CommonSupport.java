/*
 * Enriches archive query results and rewrites archive search conditions before they run. The
 * enrichment methods take lists of row maps, batch-load related volumes, locations, warehouses,
 * directories or exception records, and write the extra values straight into those same maps. The
 * rewrite methods take a ConditionSearchCmd and replace or add field conditions, either through
 * RequestParser or by editing the condition list in place. getVoucherIds sits behind both
 * exchangeRelationField methods and removes every "@" condition from the command as it runs.
 * Several methods read the tenant from UserInfoHolder, so they need a request with a logged-in
 * user.
 */
package com.calnelor.elephant.archives.handler;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.location.context.repository.LocationRepository;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.facade.query.ArchiveDirectoryQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VolumeQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VoucherQueryFacade;
import com.calnelor.elephant.archives.handler.auth.OrgAuthWrapper;
import com.calnelor.elephant.archives.handler.intercept.HandlerInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BorrowResource;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubEntityItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring singleton holding no per-request state; every collaborator is injected through the
 * constructor, and the only static state is the borrow-resource map filled once at class load.
 */
@Component
public class CommonSupport {

    private static final Logger log = LoggerFactory.getLogger(CommonSupport.class);

    private final LocationRepository locationRepository;

    private final WarehouseRepository warehouseRepository;

    private final ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade;

    private final VolumeQueryFacade volumeQueryFacade;

    private final UserService userService;

    private final BorrowService borrowService;

    private final RelationRepository relationRepository;

    private final AccountVoucherRepository voucherRepository;

    private final OrgAuthWrapper orgAuthWrapper;

    private final EntityServiceWrapper entityService;

    private final ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

    /**
     * Maps a requested entity field key to the sub-entity code passed to OrgAuthWrapper.wrapSub;
     * two keys share one code, so wrapSub can run twice for the same code in a single call.
     */
    private final static Map<String, String> BORROW_RESOURCE_RELATION_MAP = Maps.newHashMap();

    static {
        BORROW_RESOURCE_RELATION_MAP.put("type0", "volumeBorrowResource");
        BORROW_RESOURCE_RELATION_MAP.put("type1", "accountVoucherBorrowResource");
        BORROW_RESOURCE_RELATION_MAP.put("type2", "originalBillBorrowResource");
        BORROW_RESOURCE_RELATION_MAP.put("type3", "originalTicketBorrowResource");
        BORROW_RESOURCE_RELATION_MAP.put("type4", "attachmentBorrowResource");
        BORROW_RESOURCE_RELATION_MAP.put("type13", "volumeBorrowResource");
    }

    /**
     * 根据volumeId获取关联的仓位、库房、区域等信息.
     *
     * @param volumes 要组装的volume数据（oqs查询结果）
     * @return 返回组装后的volume Map
     */
    public Map<Long, Map<String, Object>> getWarehouseLocation(List<Map<String, Object>> volumes) {
        // Empty or null input gives a new empty map, so callers may always call get on the result.
        if (CollectionUtils.isEmpty(volumes)) {
            return Maps.newHashMap();
        }
        // Keys are the volume ids; on duplicate ids the later row wins. The values are the
        // caller's own maps, so the puts below change the input rows too.
        Map<Long, Map<String, Object>> volumesMap = volumes.stream()
                .collect(Collectors.toMap(k -> CommonTools.getLong(k.get(EntityMeta.Volume.ID.code())), v -> v, (o, n) -> n));

        // 获取仓位信息
        Set<Long> locationIds = volumes.stream()
                .filter(m -> null != m.get(EntityMeta.Volume.LOCATION_ID.code()))
                .map(m -> CommonTools.getLong(m.get(EntityMeta.Volume.LOCATION_ID.code())))
                .collect(Collectors.toSet());
        // Location ids are gathered only from rows that have one, so a volume set without
        // locations makes no repository call.
        if (CollectionUtils.isNotEmpty(locationIds)) {
            List<Map<String, Object>> locations = locationRepository.findLocationByIds(locationIds);
            if (CollectionUtils.isNotEmpty(locations)) {
                // Indexed by location id so each volume needs a single lookup rather than a scan
                // of the location list.
                Map<Long, Map<String, Object>> locationsMap = locations.stream()
                        .collect(Collectors.toMap(k -> CommonTools.getLong(k.get(EntityMeta.Location.ID.code())), v -> v, (o, n) -> n));
                // Volumes whose location id is missing from the result keep their map unchanged;
                // no location keys are added for them.
                volumesMap.forEach((volumeId, v) -> {
                    Map<String, Object> locationMap = locationsMap.get(CommonTools.getLong(v.get(EntityMeta.Volume.LOCATION_ID.code())));
                    if (null != locationMap) {
                        v.put(EntityMeta.Location.AREA.code(), locationMap.get(EntityMeta.Location.AREA.code()));
                        v.put(EntityMeta.Location.CABINET_NO.code(), locationMap.get(EntityMeta.Location.CABINET_NO.code()));
                        v.put(EntityMeta.Location.ROW.code(), locationMap.get(EntityMeta.Location.ROW.code()));
                        v.put(EntityMeta.Location.COL.code(), locationMap.get(EntityMeta.Location.COL.code()));
                    }
                });
            }
        }
        // 获取库房信息
        Set<Long> warehouseIds = volumes.stream()
                .filter(m -> null != m.get(EntityMeta.Volume.WAREHOUSE_ID.code()))
                .map(m -> CommonTools.getLong(m.get(EntityMeta.Volume.WAREHOUSE_ID.code())))
                .collect(Collectors.toSet());
        // Same batching as the location step, this time keyed on the warehouse id.
        if (CollectionUtils.isNotEmpty(warehouseIds)) {
            List<Map<String, Object>> warehouses = warehouseRepository.findWarehouseByIds(warehouseIds);
            if (CollectionUtils.isNotEmpty(warehouses)) {
                Map<Long, Map<String, Object>> warehousesMap = warehouses.stream()
                        .collect(Collectors.toMap(k -> CommonTools.getLong(k.get("id")), v -> v, (o, n) -> n));
                volumesMap.forEach((volumeId, v) -> {
                    Map<String, Object> warehouseMap = warehousesMap.get(CommonTools.getLong(v.get(EntityMeta.Volume.WAREHOUSE_ID.code())));
                    if (null != warehouseMap) {
                        // Only the warehouse name is copied, under a plain "warehouse_name" key
                        // that setVolumeAndWareHouseAndLocation reads back.
                        v.put("warehouse_name", warehouseMap.get("name"));
                    }
                });
            }
        }
        // Volumes with no location or warehouse are still returned, just without the extra keys.
        return volumesMap;
    }

    /**
     * 设置卷号、会计期间、仓位、库房信息.
     *
     * @param archives     待设置的档案数据
     * @param volumeIdKey  卷号
     * @param itemConsumer 自定义回调函数
     */
    public void setVolumeAndWareHouseAndLocation(List<Map<String, Object>> archives,
                                                 String volumeIdKey,
                                                 Consumer<Map<String, Object>> itemConsumer) {
        // Null or empty input returns at once without running the callback.
        if (CollectionUtils.isEmpty(archives)) {
            return;
        }
        // Collects distinct volume ids from the column named by volumeIdKey; rows without one are
        // skipped, and if none remain the volume facade is not called.
        Set<Long> volumeIds = archives.stream()
                .map(map -> MapUtils.getLong(map, volumeIdKey))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        List<Map<String, Object>> volumes = CollectionUtils.isNotEmpty(volumeIds)
                ? volumeQueryFacade.listVolume(volumeIds)
                : Collections.emptyList();
        // Each volume map now carries its own fields plus the location fields and warehouse_name
        // added by getWarehouseLocation.
        Map<Long, Map<String, Object>> volumesMap = getWarehouseLocation(volumes);
        archives.forEach(map -> {
            Long volumeId = MapUtils.getLong(map, volumeIdKey);
            // Ids that NumberUtils.isPositive rejects, including null, skip the copy, but the row
            // still reaches the callback.
            if (NumberUtils.isPositive(volumeId)) {
                Map<String, Object> volumeMap = volumesMap.get(volumeId);
                if (null != volumeMap) {
                    map.put(EntityMeta.Volume.VOLUME_NO.code(), volumeMap.get(EntityMeta.Volume.VOLUME_NO.code()));
                    map.put(EntityMeta.Volume.ACCOUNTING_PERIOD.code(), volumeMap.get(EntityMeta.Volume.ACCOUNTING_PERIOD.code()));
                    // Location values pass through CommonTools.getString, while the volume number,
                    // accounting period and warehouse name are copied as they are.
                    map.put(EntityMeta.Location.AREA.code(), CommonTools.getString(volumeMap.get(EntityMeta.Location.AREA.code())));
                    map.put(EntityMeta.Location.CABINET_NO.code(), CommonTools.getString(volumeMap.get(EntityMeta.Location.CABINET_NO.code())));
                    map.put(EntityMeta.Location.ROW.code(), CommonTools.getString(volumeMap.get(EntityMeta.Location.ROW.code())));
                    map.put(EntityMeta.Location.COL.code(), CommonTools.getString(volumeMap.get(EntityMeta.Location.COL.code())));
                    map.put("warehouse_name", volumeMap.get("warehouse_name"));
                }
            }
            // The callback runs for every archive row, whether or not a volume was found, so
            // callers can rely on it for per-row work.
            itemConsumer.accept(map);
        });
    }

    /**
     * 获取档案目录全路径
     *
     * @param cmd          cmd
     * @param archives     待处理的档案数据
     * @param directoryFk  关联档案目录的关联关系字段
     * @param delimiter    目录名称分隔符, 如使用!表示目录层级之间由感叹号隔开
     * @param itemConsumer 自定义处理回调函数
     */
    public void setDirectoryFullPath(ConditionSearchCmd cmd,
                                     List<Map<String, Object>> archives,
                                     String directoryFk,
                                     String delimiter,
                                     Consumer<Map<String, Object>> itemConsumer) {
        // Returns without calling the callback when there are no archives.
        if (CollectionUtils.isEmpty(archives)) {
            return;
        }
        ConditionQueryRequest request = cmd.getConditionQueryRequest();
        EntityItem entityItem = request.getEntity();
        List<SubEntityItem> subEntityItems = entityItem.getEntities();
        // Full paths are built only when the request asks for the directory_name field on the
        // sub-entity whose code equals directoryFk; otherwise rows are left unchanged and the
        // callback is not called.
        boolean allPathFlag = subEntityItems.stream()
                .anyMatch(sub -> directoryFk.equals(sub.getCode()) && sub.getFields().contains("directory_name"));
        if (allPathFlag) {
            // The tenant's directory tree is loaded once and reused for every row.
            Tree<ArchiveDirectoryEntity> directoryTree = getCurrentDirectoryTree();
            archives.forEach(map -> {
                // Reads the directory id from the joined column "<directoryFk>.id" in the
                // flattened row.
                Long directoryId = CommonTools.getLong(map.get(directoryFk + "." + "id"));
                if (null != directoryId) {
                    List<ArchiveDirectoryEntity> directories = archiveDirectoryQueryFacade.findParentDirectories(directoryTree, directoryId);
                    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(directories)) {
                        // Names from findParentDirectories are joined in the order it returns
                        // them; for example names A, B and C with delimiter "!" give "A!B!C",
                        // stored under "<directoryFk>.directory_name".
                        map.put(directoryFk + "." + "directory_name", directories.stream()
                                .map(ArchiveDirectoryEntity::getName)
                                .collect(Collectors.joining(delimiter)));
                    }
                }
                // Called for every archive row once the path flag is set, even rows with no
                // directory id or no parents found.
                itemConsumer.accept(map);
            });
        }
    }

    /**
     * 获取档案目录全路径
     *
     * @param cmd          cmd
     * @param archives     待处理的档案数据
     * @param directoryFk  关联档案目录的关联关系字段
     * @param delimiter    目录名称分隔符, 如使用!表示目录层级之间由感叹号隔开
     * @param itemConsumer 自定义处理回调函数
     */
    public void setDirectoryFullPath2(ConditionSearchCmd cmd,
                                      List<Map<String, Object>> archives,
                                      String directoryFk,
                                      String delimiter,
                                      Consumer<Map<String, Object>> itemConsumer) {
        if (CollectionUtils.isEmpty(archives)) {
            return;
        }
        ConditionQueryRequest request = cmd.getConditionQueryRequest();
        EntityItem entityItem = request.getEntity();
        // Unlike setDirectoryFullPath, this checks the top-level requested fields, and any field
        // whose code contains "directory_name" is enough.
        boolean allPathFlag = entityItem.getFields().stream().anyMatch(f -> f.contains("directory_name"));
        if (allPathFlag) {
            Tree<ArchiveDirectoryEntity> directoryTree = getCurrentDirectoryTree();
            archives.forEach(map -> {
                // The directory id is read from "<directoryFk>.directory_id", not
                // "<directoryFk>.id".
                Long directoryId = CommonTools.getLong(map.get(directoryFk + "." + "directory_id"));
                if (null != directoryId) {
                    List<ArchiveDirectoryEntity> directories = archiveDirectoryQueryFacade.findParentDirectories(directoryTree, directoryId);
                    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(directories)) {
                        // The joined path is written under the plain "directory_name" key,
                        // replacing any value the row already had there.
                        map.put("directory_name", directories.stream()
                                .map(ArchiveDirectoryEntity::getName)
                                .collect(Collectors.joining(delimiter)));
                    }
                }
                itemConsumer.accept(map);
            });
        }
    }

    /**
     * 获取当前租户的档案目录树
     *
     * @return 目录树
     */
    public Tree<ArchiveDirectoryEntity> getCurrentDirectoryTree() {
        // Uses the current user's tenant, so this needs UserInfoHolder to hold a user for the
        // request.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        return archiveDirectoryQueryFacade.findTree(authorizedUser.getTenantId());
    }

    /**
     * 对授予档案类型的请求增加附加权限
     *
     * @param cmd cmd
     */
    public void grantedArchivesAddPermission(ConditionSearchCmd cmd) {
        // For each key in BORROW_RESOURCE_RELATION_MAP that appears among the requested top-level
        // fields, the matching sub-entity query is wrapped with org authorisation.
        BORROW_RESOURCE_RELATION_MAP.forEach((k, entityCode) -> {
            if (containsEntityFieldKey(k, cmd.getConditionQueryRequest())) {
                orgAuthWrapper.wrapSub(cmd, entityCode);
            }
        });
    }

    /**
     * 根据field code获取对应的查询条件的值
     *
     * @param code         field code
     * @param queryRequest request
     * @return 值
     */
    public Long getConditionFieldValue(String code, ConditionQueryRequest queryRequest) {
        // Only the first value of the first condition with this code is returned.
        return RequestParser.parse(queryRequest).getField(code).map(field -> CommonTools.getLong(field.getValue().get(0))).orElse(null);
    }

    /**
     * 根据field code获取对应的查询条件的值
     *
     * @param code         field code
     * @param queryRequest request
     * @return 值
     */
    public String getConditionFieldText(String code, ConditionQueryRequest queryRequest) {
        // Reads the first value of the condition RequestParser finds for the code and converts it
        // to a string; returns null when there is no such condition.
        return RequestParser.parse(queryRequest).getField(code).map(field -> CommonTools.getString(field.getValue().get(0))).orElse(null);
    }

    /**
     * 根据查询条件中的借阅单ID, 排除已在该借阅单中的档案数据
     *
     * @param cmd       cmd
     * @param filedCode 档案ID对应的过滤字段
     */
    public void excludeGrantedArchives(ConditionSearchCmd cmd, String filedCode) {
        // The borrow_id condition marks a search that should hide resources already in that borrow
        // order.
        Long borrowId = getConditionFieldValue("borrow_id", cmd.getConditionQueryRequest());
        Optional.ofNullable(borrowId)
                .ifPresent(id -> {
                    List<BorrowResource> borrowResources = borrowService.listBorrowResources(id);
                    if (CollectionUtils.isNotEmpty(borrowResources)) {
                        // Resource ids become strings so they fit the string value list of a
                        // FieldCondition.
                        List<String> ids = borrowResources.stream().map(r -> CommonTools.getString(r.getResourceId())).collect(Collectors.toList());
                        List<FieldCondition> fields = cmd.getConditionQueryRequest().getConditions().getFields();
                        FieldCondition filed = new FieldCondition();
                        filed.setCode(filedCode);
                        // The "ni" condition on filedCode excludes the listed resource ids from
                        // the search.
                        filed.setOperation(ConditionOp.ni);
                        filed.setValue(ids);
                        fields.add(filed);
                        // borrow_id is removed only when the order has resources, because it is
                        // not a real field of the searched entity; if the order is empty the
                        // condition stays in the request.
                        fields.removeIf(f -> "borrow_id".equals(f.getCode()));
                    }
                });
    }

    /**
     * 关联查询条件转换成凭证ID并放于过滤条件中
     *
     * @param cmd ConditionSearchCmd 封装不同档案大类的csl查询实体
     */
    public void exchangeRelationFieldVoucherId(ConditionSearchCmd cmd) {
        // This is the command's own list, so conditions added here reach the query that runs
        // later.
        List<FieldCondition> fieldConditions = cmd.getConditionQueryRequest()
                .getConditions()
                .getFields();
        //1. 查出符合查询条件的凭证IDs, 若无匹配放入一个虚拟凭证ID
        Set<String> voucherIds = getVoucherIds(cmd);
        //2. 凭证IDs set放入前端的过滤条件中
        if (CollectionUtils.isNotEmpty(voucherIds)) {
            FieldCondition filed = new FieldCondition();
            filed.setCode("id");
            filed.setOperation(ConditionOp.in);
            filed.setValue(Lists.newArrayList(voucherIds));
            fieldConditions.add(filed);
        }
    }

    /**
     * 关联查询条件转换成卷ID并放于过滤条件中
     *
     * @param cmd ConditionSearchCmd 封装不同档案大类的csl查询实体
     */
    public void exchangeRelationFieldVolumeId(ConditionSearchCmd cmd) {
        List<FieldCondition> fieldConditions = cmd.getConditionQueryRequest()
                .getConditions()
                .getFields();
        // Starts empty, so without any "@" conditions no id filter is added and the volume search
        // is not narrowed.
        Set<String> volumeIds = Sets.newHashSet();
        //1. 查出符合查询条件的凭证IDs, 若无匹配放入一个虚拟凭证ID
        Set<String> voucherIds = getVoucherIds(cmd);
        //2. byVoucherIds 获取 volumeIds
        if (CollectionUtils.isNotEmpty(voucherIds)) {
            // Fallback id, used in the same way as in getVoucherIds, so the filter below is still
            // added when no volume ids are found.
            String defaultId = "1";
            volumeIds.add(defaultId);
            // Loads only the volume_id column of the matched vouchers.
            RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, voucherIds);
            builder.item("volume_id");
            List<Map<String, Object>> vouchers = entityService.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER,
                    builder.build());
            if (CollectionUtils.isNotEmpty(vouchers)) {
                // The placeholder is removed when vouchers are returned, and put back if none of
                // them has a volume_id, so the "id" filter is never dropped.
                volumeIds.removeIf(volumeId -> defaultId.equals(volumeId));
                volumeIds.addAll(vouchers.stream()
                        .filter(v -> null != CommonTools.getLong(v.get("volume_id")))
                        .map(v -> CommonTools.getString(v.get("volume_id")))
                        .collect(Collectors.toList()));
                if (volumeIds.isEmpty()) {
                    volumeIds.add(defaultId);
                }
            }
        }
        //3. 卷IDs set放入前端的过滤条件中
        if (CollectionUtils.isNotEmpty(volumeIds)) {
            FieldCondition filed = new FieldCondition();
            filed.setCode("id");
            filed.setOperation(ConditionOp.in);
            filed.setValue(Lists.newArrayList(volumeIds));
            fieldConditions.add(filed);
        }
    }

    /**
     * 根据cmd查询出符合条件的凭证IDs
     * 前端过滤条件中带@的关联查询条件按实体分组查询, 各组查询结果对应的凭证ID合并返回;
     * 有关联查询条件但无匹配结果时返回一个虚拟凭证ID.
     * 带@的过滤条件处理后从cmd中删除.
     *
     * @param cmd ConditionSearchCmd 封装前端过滤条件的对象
     * @return 符合条件的凭证ID
     */
    public Set<String> getVoucherIds(ConditionSearchCmd cmd) {
        //前端过滤条件中关联关系查询去@字符。例: @account@accounting_period
        String placeHolder = "@";
        // Added once any "@" condition matches an entity and removed as soon as a group yields
        // real voucher ids, so the result is never empty when such conditions exist.
        String defaultVoucherId = "1";
        //账簿授权单位，来自部门授权
        List<Long> orgIds = orgAuthWrapper.getUserOrgIds();
        Set<String> voucherIds = Sets.newHashSet();
        List<FieldCondition> fieldConditions = cmd.getConditionQueryRequest()
                .getConditions()
                .getFields();
        //前端过滤条件中来自其他oqs查询条件
        List<FieldCondition> otherMataConditions = fieldConditions.stream()
                .filter(f -> f.getCode().contains(placeHolder))
                .filter(f -> null != EnumUtil.fromValue(EntityEnum.class, StringUtils.split(f.getCode(), placeHolder)[0]))
                .collect(Collectors.toList());
        //来自其他oqs查询条件不为空，则合并各实体查询结果对应的VoucherIds
        if (CollectionUtils.isNotEmpty(otherMataConditions)) {
            voucherIds.add(defaultVoucherId);
            // Grouping lets all conditions for one entity go into a single query, so they act
            // together on that entity.
            Map<EntityEnum, List<FieldCondition>> otherMataGroup = otherMataConditions.stream()
                    .collect(Collectors.groupingBy(m -> EnumUtil.fromValue(EntityEnum.class, StringUtils.split(m.getCode(), placeHolder)[0])));
            otherMataGroup.forEach((e, fs) -> {
                // Each "@entity@field" code is cut down to the field name, and only the entity id
                // is requested back.
                RequestBuilder builder = createBuilder(fs, placeHolder, "id");
                //账簿查询授权
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    builder.field("org_id", ConditionOp.in, orgIds);
                }
                List<Map<String, Object>> generalMaps = entityService.findAllByCondition(e, builder.build());
                if (CollectionUtils.isNotEmpty(generalMaps)) {
                    List<Long> entityIds = generalMaps.stream()
                            .map(d -> CommonTools.getLong(d.get("id")))
                            .collect(Collectors.toList());
                    // Maps matched entity ids to voucher ids through the archive index, using the
                    // archive type tied to that entity.
                    List<ArchiveIndex> archiveIndexList = relationRepository.findArchiveIndex(entityIds, ArchivesTypeEnum.fromEntityType(e).getValue(), "voucher_id");
                    if (CollectionUtils.isNotEmpty(archiveIndexList)) {
                        // Voucher ids from different entity groups are merged, not intersected, so
                        // a voucher matching any group is returned.
                        voucherIds.removeIf(voucherId -> defaultVoucherId.equals(voucherId));
                        voucherIds.addAll(archiveIndexList.stream()
                                .map(a -> CommonTools.getString(a.getVoucherId()))
                                .collect(Collectors.toSet()));
                    }
                }
            });
        }
        //删除过滤条件中来自其他oqs的过滤条件
        fieldConditions.removeIf(f -> f.getCode().contains(placeHolder));
        return voucherIds;
    }

    private RequestBuilder createBuilder(List<FieldCondition> fields, String placeHolder, String... items) {
        RequestBuilder builder = new RequestBuilder();
        for (FieldCondition field : fields) {
            String code = field.getCode();
            if (code.contains(placeHolder)) {
                // Takes the second token after splitting on the placeholder, for example "@a@b"
                // gives "b".
                code = StringUtils.split(code, placeHolder)[1];
            }
            builder.field(code, field.getOperation(), field.getValue());
        }
        if (null != items && items.length > 0) {
            builder.item(items);
        }
        return builder;
    }

    /**
     * Exact match on the requested top-level fields; sub-entity fields are not checked.
     */
    private boolean containsEntityFieldKey(String fieldKey, ConditionQueryRequest queryRequest) {
        List<String> fields = queryRequest.getEntity().getFields();
        return fields.contains(fieldKey);
    }

    /**
     * 根据档案中的卷号置换成对应的凭证id
     *
     * @param cmd                cmd
     * @param volumeQueryFacade  卷查询
     * @param voucherQueryFacade 凭证查询
     * @return 是否包含卷号查询条件
     */
    public boolean handleRequestVolumeNo(ConditionSearchCmd cmd, VolumeQueryFacade volumeQueryFacade, VoucherQueryFacade voucherQueryFacade) {
        // The parser edits cmd's own request, so changes made through it go into the search that
        // runs later.
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        Optional<FieldCondition> fieldOptional = requestParser.getField(EntityMeta.Volume.VOLUME_NO.code());
        if (fieldOptional.isPresent()) {
            // Every value of the volume-number condition is looked up, not just the first.
            List<Volume> volumes = volumeQueryFacade.findByNos(fieldOptional.get().getValue());
            List<Long> voucherIds = voucherQueryFacade.findVoucherIdByVolumeIds(volumes.stream().map(Volume::getId).collect(Collectors.toList()));
            // When no vouchers belong to those volumes the condition is set to -1 instead of an
            // empty list, so the voucher-id condition stays in place.
            requestParser.field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), ConditionOp.in, voucherIds.isEmpty() ? Collections.singleton(-1) : voucherIds);
            // True tells the caller a volume-number condition was present and has been rewritten
            // to a voucher-id condition.
            return true;
        }
        return false;
    }

    /**
     * Sets the voucherResource status condition to the single value -1, used below when the
     * requested filters cannot both hold.
     */
    private void assemblyInvalidRequest(RequestParser requestParser) {
        requestParser.subField("voucherResource", "status", ConditionOp.in, Collections.singleton(-1));
    }

    /**
     * Rewrites the paper and electronic archive status filters on voucherResource into a status
     * filter plus a custody_form_type filter.
     */
    public void handleRequestPaperOrElecStatus(ConditionSearchCmd cmd) {
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        Optional<FieldCondition> paperArchiveStatus = requestParser.getSubField("voucherResource", "paper_archive_status");
        Optional<FieldCondition> elecArchiveStatus = requestParser.getSubField("voucherResource", "elec_archive_status");
        // Asking for paper and electronic status together is treated as a contradiction, so the
        // request gets the -1 status condition.
        if (paperArchiveStatus.isPresent() && elecArchiveStatus.isPresent()) {
            assemblyInvalidRequest(requestParser);
        } else {
            // The custody form type the user asked for, compared below with the type each status
            // filter needs.
            Optional<FieldCondition> custodyFormType = requestParser.getSubField("voucherResource", "custody_form_type");
            if (paperArchiveStatus.isPresent()) {
                // Paper status needs custody type _2; for example a request limited to type _1
                // conflicts with it and gets the -1 status.
                if (custodyFormType.isPresent() && !custodyFormType.get().getValue().contains(CustodyFormType._2.getCode())) {
                    assemblyInvalidRequest(requestParser);
                } else {
                    // The paper status values are copied into the status sub-field and the custody
                    // type is fixed to _2.
                    requestParser.subField("voucherResource", "status", ConditionOp.in, paperArchiveStatus.get().getValue());
                    requestParser.subField("voucherResource", "custody_form_type", ConditionOp.in, Collections.singleton(CustodyFormType._2.getCode()));
                }
            }
            // Reached only when at most one of the two filters is present, so this and the paper
            // branch never both run.
            if (elecArchiveStatus.isPresent()) {
                if (custodyFormType.isPresent() && !custodyFormType.get().getValue().contains(CustodyFormType._1.getCode())) {
                    assemblyInvalidRequest(requestParser);
                } else {
                    // Electronic status works like paper status but pins custody type _1.
                    requestParser.subField("voucherResource", "status", ConditionOp.in, elecArchiveStatus.get().getValue());
                    requestParser.subField("voucherResource", "custody_form_type", ConditionOp.in, Collections.singleton(CustodyFormType._1.getCode()));
                }
            }
        }
    }

    /**
     * Returns null when no HTTP request is bound to the thread, such as outside a web call.
     */
    public String getPageCodeFromParam() {
        if (null != CommonTools.getRequest()) {
            return CommonTools.getRequest().getParameter("pageCode");
        }
        return null;
    }

    /** The page code the search command carries in its body. */
    public String getPageCodeFromBody(ConditionSearchCmd cmd) {
        return cmd.getPageCode();
    }

    /**
     * True only when metaCode equals the entity value of an EntityEnum constant that some
     * HandlerInterceptor bean has on its MetaCodeInterceptor annotation.
     */
    public static boolean isUnifiedInterceptor(String metaCode) {
        Set<String> entityCodes = Sets.newHashSet();
        // Searches the Spring context on every call, so the result follows whatever interceptor
        // beans are registered at that moment.
        SpringContextUtils.getBeansOfType(HandlerInterceptor.class)
                .forEach((k, interceptor) -> {
                    MetaCodeInterceptor metaCodeInterceptor = interceptor.getClass().getAnnotation(MetaCodeInterceptor.class);
                    if (null != metaCodeInterceptor) {
                        entityCodes.add(metaCodeInterceptor.entity().getValue());
                    }
                });
        // Going through EntityEnum.values() means annotation values with no enum constant are
        // ignored.
        return Stream.of(EntityEnum.values())
                .filter(e -> entityCodes.contains(e.getValue()))
                .anyMatch(e -> e.getValue().equals(metaCode));
    }

    /**
     * 根据凭证号查询关联档案
     *
     * @param cmd               cmd
     * @param archivesTypeEnum  档案类型
     */
    public void searchByVoucherNo(ConditionSearchCmd cmd, ArchivesTypeEnum archivesTypeEnum){
        // Only the first voucher-number value is used; a blank first value leaves the request
        // unchanged.
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        Optional<FieldCondition> optional = requestParser.getField(EntityMeta.BaseVoucher.VOUCHER_NO.code());
        if (optional.isPresent() && StringUtils.isNotBlank(optional.get().getValue().stream().findFirst().get())){
            String voucherNo = optional.get().getValue().stream().findFirst().get();
            // Voucher lookup is limited to the current user's tenant.
            AccountVoucher accountVoucher =  voucherRepository.getByVoucherNo(voucherNo, UserInfoHolder.get().getTenantId());
            if (accountVoucher == null){
                // An unknown voucher number sets id to -1L and returns, replacing an open search
                // with an id condition.
                requestParser.field("id", ConditionOp.eq, -1L);
                return;
            }
            List<ArchiveIndex> list = relationRepository.findArchiveIndexes(accountVoucher.getId());
            List<Long> ids = new ArrayList<>();
            list.forEach(index ->{
                // Entity types in the archive index are stored as strings and parsed before being
                // compared with the enum value.
                if (archivesTypeEnum.getValue() == Integer.parseInt(index.getEntityType())){
                    ids.add(index.getEntityId());
                }
            });
            // When the voucher has no index rows for this archive type the id condition is also
            // set to -1L, as for an unknown voucher.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ids)){
                requestParser.field("id", ConditionOp.in, ids);
            }else {
                requestParser.field("id", ConditionOp.eq, -1L);
            }
        }
    }

    /**
     * Adds an "exception_list" entry to each archive row, built from that row's own "id".
     */
    public void setExceptionList(List<Map<String, Object>> archives) {
        if (CollectionUtils.isEmpty(archives)) {
            return ;
        }
        archives.forEach(archive -> {
            Long id = MapUtils.getLong(archive, "id");
            // One repository call is made per archive row, so cost grows with the list size.
            archive.put("exception_list", archiveExceptionInfoRepository.listByEntityId(id));
        });
    }

    /**
     * Constructor injection keeps every collaborator final; Spring supplies all eleven at startup.
     */
    public CommonSupport(LocationRepository locationRepository,
                         WarehouseRepository warehouseRepository,
                         ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade,
                         VolumeQueryFacade volumeQueryFacade,
                         UserService userService,
                         BorrowService borrowService,
                         RelationRepository relationRepository,
                         AccountVoucherRepository voucherRepository,
                         OrgAuthWrapper orgAuthWrapper,
                         EntityServiceWrapper entityService,
                         ArchiveExceptionInfoRepository archiveExceptionInfoRepository) {
        this.locationRepository = locationRepository;
        this.warehouseRepository = warehouseRepository;
        this.archiveDirectoryQueryFacade = archiveDirectoryQueryFacade;
        this.volumeQueryFacade = volumeQueryFacade;
        this.userService = userService;
        this.borrowService = borrowService;
        this.relationRepository = relationRepository;
        this.voucherRepository = voucherRepository;
        this.orgAuthWrapper = orgAuthWrapper;
        this.entityService = entityService;
        this.archiveExceptionInfoRepository = archiveExceptionInfoRepository;
    }


}
