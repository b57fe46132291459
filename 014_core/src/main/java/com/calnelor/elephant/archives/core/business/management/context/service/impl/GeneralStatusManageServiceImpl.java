/*
 * Recalculates and stores the borrow state (lent or returned, electronic or paper) of archives
 * after a borrow change. updateJoinResources walks each archive type in the change. Volumes are
 * marked directly and, when taken whole, their vouchers' trees are updated. Other archives are
 * pushed into their voucher trees through calcBorrowNodes, and any volume holding a changed root
 * voucher is then re-derived by compareAndGetVolumes. A voucher-tree cache is shared by all types
 * within one call. Each type's volume statuses are written one by one, and its changed tree nodes
 * are handed to the accelerator.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.google.api.client.util.Lists;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherArchiveIndexEntity;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherHelp;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherNode;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherTreeNode;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.GeneralResourceChange;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.ResourceBorrowStatus;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.GeneralStatusManageService;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.util.AcceleratorWrapper;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GeneralStatusManageServiceImpl implements GeneralStatusManageService {

    private static final Logger log = LoggerFactory.getLogger(GeneralStatusManageServiceImpl.class);

    /**
     * Runs the condition queries against the entity store for account vouchers and archive
     * indexes.
     */
    private final EntityServiceWrapper serviceWrapper;
    /**
     * Loads voucher trees with their borrow data and writes volume and node borrow info back.
     */
    private final RelationRepository relationRepository;
    private final AccountVoucherRepository voucherRepository;
    private final AcceleratorWrapper acceleratorWrapper;

    /**
     * Lends when changeOption.getLend() is true and reverts otherwise; each type's results are
     * persisted before the next type in nodeMap is processed.
     */
    @Override
    public void updateJoinResources(GeneralResourceChange changeOption) {
        // Never reset between types, so every log below shows time elapsed since the call began,
        // not per step.
        Stopwatch stopwatch = Stopwatch.createStarted();
        Map<ArchivesTypeEnum, List<Archive>> nodeMap = changeOption.getNodeMap();
        // Keyed by voucher id; lives for this call only, so a voucher tree reached from several
        // archives or types is loaded once.
        Map<Long, List<VoucherArchiveIndexEntity>> voucherNodeCache = Maps.newHashMap();
        nodeMap.forEach((typeEnum, archives) -> {

            // Per-type accumulators that are flushed at the end of this lambda, so nothing is
            // written until all archives of the type are computed.
            List<ResourceBorrowStatus> changeVolumes = Lists.newArrayList();
            List<VoucherNode> changeNodes = Lists.newArrayList();
            if (ArchivesTypeEnum.VOLUME.equals(typeEnum)) {
                Set<Long> volumeIds = archives.stream().map(Archive::getId).collect(Collectors.toSet());
                // Only volume_id and id are fetched, which is all the grouping and calcBorrowNodes
                // need.
                List<AccountVoucher> accountVouchers = findAccountVoucher(volumeIds, "volume_id", "id");
                // An empty map keeps voucherMap.get below returning null instead of failing when
                // no volume has vouchers.
                Map<Long, List<AccountVoucher>> voucherMap =
                        CollectionUtils.isNotEmpty(accountVouchers) ? accountVouchers.stream()
                                .collect(Collectors.groupingBy(AccountVoucher::getVolumeId)) : Maps.newHashMap();

                for (Archive volume : archives) {
                    ResourceBorrowStatus resource = new ResourceBorrowStatus(
                            volume.getId(), typeEnum, changeOption.getElectronic());
                    resource.borrowStatus(BorrowStatus._1);
                    if (volume.withChildNodes()) {
                        // 标记全部
                        resource.borrowSituation(BorrowSituation.ALL);
                    } else {
                        //标记部分
                        resource.borrowSituation(BorrowSituation.PART);
                    }
                    // A revert overrides the ALL/PART choice and status _1 set above, so returned
                    // volumes always end as NOT with status _0.
                    if (!changeOption.getLend()) {
                        //回退 标记未借阅
                        resource.borrowSituation(BorrowSituation.NOT).borrowStatus(BorrowStatus._0);
                    }
                    changeVolumes.add(resource);
                    List<AccountVoucher> vouchers = voucherMap.get(volume.getId());
                    //  卷勾子节点 分录处理
                    if (volume.withChildNodes() && CollectionUtils.isNotEmpty(vouchers)) {
                        for (AccountVoucher voucher : vouchers) {
                            calcBorrowNodes(voucher.getId(), ArchivesTypeEnum.VOUCHER, voucherNodeCache, changeNodes,
                                    true, changeOption.getElectronic(), changeOption.getLend());
                        }
                    }
                }

            } else {
                for (Archive archive : archives) {
                    calcBorrowNodes(archive.getId(), typeEnum, voucherNodeCache, changeNodes,
                            archive.withChildNodes(), changeOption.getElectronic(), changeOption.getLend());
                }
                //  判断是否有二次入卷的分录。反查对应的卷是否全部匹配
                List<VoucherNode> changedRootVoucherNodes = VoucherHelp.getRootVouchers(changeNodes);
                if (CollectionUtils.isNotEmpty(changedRootVoucherNodes)) {
                    Map<Long, Collection<AccountVoucher>> originalVolumeMap = Maps.newHashMap();
                    Multimap<Long, VoucherNode> targetVolumeMultimap = ArrayListMultimap.create();
                    // A null or zero volume id means the voucher is not filed in a volume and is
                    // skipped, so the Optional below is always present.
                    changedRootVoucherNodes.stream()
                            .filter(n -> null != n.getVolumeId())
                            .filter(n -> 0L != n.getVolumeId())
                            .forEach(rootNode -> Optional.ofNullable(rootNode.getVolumeId()).ifPresent(volumeId -> {
                                // Fetches each volume's full voucher list once, even when several
                                // changed roots belong to it.
                                if (null == originalVolumeMap.get(volumeId)) {
                                    originalVolumeMap.put(volumeId, voucherRepository.listByVolumeId(volumeId));
                                }
                                targetVolumeMultimap.put(volumeId, rootNode);
                            }));

                    List<ResourceBorrowStatus> volumes = compareAndGetVolumes(originalVolumeMap,
                            targetVolumeMultimap.asMap(), changeOption.getElectronic());
                    if (CollectionUtils.isNotEmpty(volumes)) {
                        changeVolumes.addAll(volumes);
                    }
                    log.info("计算借阅节点 比对分册耗时:{}", stopwatch.toString());
                }
            }
            log.info("计算借阅节点 耗时:{}", stopwatch.toString());
            changeVolumes.forEach(relationRepository::updateVolumeBorrowInfo);
            acceleratorWrapper.launch(changeNodes, relationRepository::updateArchiveBorrowInfo);
        });
        stopwatch.stop();
        log.info("计算借阅节点 完成更新 总耗时:{}", stopwatch.toString());

    }

    /**
     *  按卷下凭证的借阅情况重新计算卷的借阅情况
     */
    private List<ResourceBorrowStatus> compareAndGetVolumes(Map<Long, Collection<AccountVoucher>> original,
                                                            Map<Long, Collection<VoucherNode>> target,
                                                            boolean electronic) {
        List<ResourceBorrowStatus> volumeChanges = Lists.newArrayList();
        original.forEach((volumeId, vouchers) -> {
            // The cast holds because asMap of an ArrayListMultimap exposes List values.
            List<VoucherNode> nodes = (List<VoucherNode>) target.get(volumeId);
            if (CollectionUtils.isNotEmpty(nodes)) {
                // Overlays the freshly computed node states onto the stored vouchers, matching by
                // voucher id, so the counts below see the post-change state; only non-null fields
                // are copied.
                vouchers.forEach(voucher -> nodes.stream()
                        .filter(n -> n.getEntityId().equals(voucher.getId())).findFirst().ifPresent(n -> {
                        if (n.getBorrowSituation() != null) {
                            voucher.setBorrowSituation(n.getBorrowSituation().getCode());
                        }
                        if (n.getBorrowStatus() != null) {
                            voucher.setBorrowStatus(n.getBorrowStatus().getCode());
                        }
                        if (n.getPaperBorrowStatus() != null) {
                            voucher.setPaperBorrowStatus(n.getPaperBorrowStatus().getCode());
                        }
                        if (n.getPaperBorrowSituation() != null) {
                            voucher.setPaperBorrowSituation(n.getPaperBorrowSituation().getCode());
                        }
                }));
            }

            // The electronic flag picks whether the electronic or the paper situation field is
            // counted. For example, 3 vouchers all ALL give ALL; 2 blank plus 1 NOT give NOT; 1
            // ALL and 2 NOT give PART.
            long total = vouchers.size();
            long countAll = vouchers.stream().filter(p -> electronic ? BorrowSituation.ALL.getCode()
                    .equals(p.getBorrowSituation()) : BorrowSituation.ALL.getCode()
                    .equals(p.getPaperBorrowSituation())).count();
            // A blank situation counts as not borrowed, the same as an explicit NOT.
            long countNot = vouchers.stream().filter(p -> electronic ? StringUtils.isBlank(p.getBorrowSituation())
                    || BorrowSituation.NOT.getCode().equals(p.getBorrowSituation()) :
                    StringUtils.isBlank(p.getPaperBorrowSituation())
                            || BorrowSituation.NOT.getCode().equals(p.getPaperBorrowSituation())).count();
            BorrowSituation borrowSituation;
            if (countAll == total) {
                borrowSituation = BorrowSituation.ALL;
            } else if (countNot == total) {
                borrowSituation = BorrowSituation.NOT;
            } else {
                borrowSituation = BorrowSituation.PART;
            }
            // Only the situation is set on this record; the borrow status is left unset.
            ResourceBorrowStatus resource = new ResourceBorrowStatus(volumeId, ArchivesTypeEnum.VOLUME, electronic);
            volumeChanges.add(resource.borrowSituation(borrowSituation));

        });
        return volumeChanges;
    }

    /**
     * Queries account vouchers whose volume_id is in volumeIds, returning only the requested
     * fields.
     */
    private List<AccountVoucher> findAccountVoucher(Set<Long> volumeIds, String... fields) {
        RequestBuilder builder = new RequestBuilder()
                .field("volume_id", ConditionOp.in, volumeIds).item(fields);
        return serviceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, builder.build(),
                AccountVoucher::fromOQSMap);

    }

    /**
     * @param resourceId      档案的id
     * @param resourceType    档案类型
     * @param voucherNodeCache 节点缓存
     * @param subNodes         需要变的节点
     * @param withSubNodes     是否包含子节点
     * @param electronic       是否电子
     * @param isLend           借阅或回退
     */
    private void calcBorrowNodes(Long resourceId, ArchivesTypeEnum resourceType,
                                 Map<Long, List<VoucherArchiveIndexEntity>> voucherNodeCache,
                                 List<VoucherNode> subNodes, boolean withSubNodes, boolean electronic, boolean isLend) {
        // Describes the archive being changed; lendOrRevert uses it to locate that archive inside
        // each voucher tree.
        VoucherArchiveIndexEntity changeNode = new VoucherArchiveIndexEntity(resourceId, resourceType);
        // Finds every voucher tree the archive is indexed under, fetching only voucher_id; one
        // archive can yield several trees.
        List<ArchiveIndex> voucherTreeIndexList = findArchiveIndex(Collections.singletonList(resourceId),
                resourceType.getValue(), "voucher_id");
        voucherTreeIndexList.forEach(index -> {
            long voucherId = index.getVoucherId();
            // Checks the shared cache first, so repeated archives in the same call reuse the
            // loaded tree and its borrow data.
            if (null == voucherNodeCache.get(voucherId)) {
                voucherNodeCache.put(voucherId, relationRepository.findVoucherIndexAndLoadBorrow(voucherId));
            } else {
                log.info("计算借阅节点命中凭证:{}树缓存", voucherId);
            }
            // The raw List cast lets the VoucherNode list be passed where the tree method expects
            // its own element type; changed nodes are appended to subNodes for the caller to
            // persist.
            new VoucherTreeNode<>(voucherNodeCache.get(voucherId))
                    .lendOrRevert(isLend, changeNode, (List) subNodes, withSubNodes, electronic);
        });
    }

    /**
     * Looks up archive indexes by entity ids and a single entity type.
     */
    private List<ArchiveIndex> findArchiveIndex(List<Long> entityIds, Integer entityType, String... items) {
        RequestBuilder builder = new RequestBuilder()
                .field("entity_id", ConditionOp.in, entityIds)
                .field("entity_type", ConditionOp.eq, entityType);
        // With no items given, no field restriction is added to the query.
        if (null != items && items.length > 0) {
            builder.item(items);
        }
        return serviceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, builder.build(),
                ArchiveIndex::fromOQSMap);
    }

    /**
     * Sole constructor, so Spring injects all four collaborators through it.
     */
    public GeneralStatusManageServiceImpl(EntityServiceWrapper serviceWrapper,
                                          RelationRepository relationRepository,
                                          AccountVoucherRepository voucherRepository,
                                          AcceleratorWrapper acceleratorWrapper) {
        this.serviceWrapper = serviceWrapper;
        this.relationRepository = relationRepository;
        this.voucherRepository = voucherRepository;
        this.acceleratorWrapper = acceleratorWrapper;
    }
}
