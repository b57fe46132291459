/*
 * Reads and updates a tenant's archive directory nodes, which are stored as a nested-set tree:
 * each node has a left value, a right value, a level and a parent id. findAll loads all nodes of a
 * tenant and findTree builds an in-memory Tree from that list. findChildren, findRoot and
 * findParentByCurrentId instead query the entity service with parent, level, or left/right bounds.
 * updateUse writes the use and count fields of one node.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class DirectoryRepository {


    private final EntityServiceWrapper entityServiceWrapper;


    public Tree<ArchiveDirectoryEntity> findTree(long tenantId) {
        // The whole tenant directory is loaded before the Tree is built, so the cost grows with
        // the number of nodes.
        return new Tree<>(findAll(tenantId));
    }
    public List<ArchiveDirectoryEntity> findAll(long tenantId) {

        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_DIRECTORY,
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId).build(),
                ArchiveDirectoryEntity::fromOQSMap);

    }

    /**
     * Returns only direct children, because it matches the parent id. Deeper descendants need
     * findTree or a left/right range.
     */
    public List<ArchiveDirectoryEntity> findChildren(long tenantId,long parentId) {

        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_DIRECTORY,
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field(EntityMeta.ArchiveDirectory.PARENT_ID.code(), ConditionOp.eq, parentId)
                        .build(),
                ArchiveDirectoryEntity::fromOQSMap);

    }

    /**
     * A tenant's root is the node at level 0. The query passes both the tenant and the level
     * condition, so roots of other tenants are excluded.
     */
    public ArchiveDirectoryEntity findRoot(long tenantId) {

        return entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_DIRECTORY,
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field(EntityMeta.ArchiveDirectory.LEVEL.code(), ConditionOp.eq, 0)
                        .build(),
                ArchiveDirectoryEntity::fromOQSMap);

    }


    /**
     * The lookup matches the id alone with no tenant condition, so it can return a node of any
     * tenant.
     */
    public ArchiveDirectoryEntity findOneByPrimaryKey(long id) {

        return entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_DIRECTORY,
                new RequestBuilder().field("id", ConditionOp.eq, id)
                        .build(),
                ArchiveDirectoryEntity::fromOQSMap);

    }

    /**
     * 按左右值查询节点的所有祖先节点（含自身）
     */
    public List<ArchiveDirectoryEntity> findParentByCurrentId(Long id) {
        ArchiveDirectoryEntity node = this.findOneByPrimaryKey(id);
        // An unknown id yields a new, modifiable empty list rather than null, so callers can
        // iterate or add without a null check.
        if(node == null ){
            return Lists.newArrayList();
        }
        // In a nested set, an ancestor's left value is at most the node's and its right value at
        // least the node's. The inclusive le/ge bounds therefore also return the node itself.
        // Example: root (1,10), child (2,5), grandchild (3,4) and sibling (6,9). For the
        // grandchild, 1≤3 and 10≥4, 2≤3 and 5≥4, and 3≤3 and 4≥4 all hold, but the sibling fails
        // 6≤3. No sort is set, so the result is not ordered by depth.
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_DIRECTORY,
                new RequestBuilder().field("tenant_id", ConditionOp.eq, node.getTenantId())
                        .field(EntityMeta.ArchiveDirectory.LEFT_VALUE.code(), ConditionOp.le,node.getLeftValue())
                        .field(EntityMeta.ArchiveDirectory.RIGHT_VALUE.code(), ConditionOp.ge, node.getRightValue())
                        .build(),
                ArchiveDirectoryEntity::fromOQSMap);

    }

    public void updateUse(long id, String use,Long count) {

        // The in operator is given a single id, so the update matches just that node.
        RequestBuilder builder = new RequestBuilder()
                .field("id", ConditionOp.in, id);
        // Only the use and count keys go into the selective update; other fields of the node are
        // left out of the change map.
        Map<String, Object> entityMap = Maps.newHashMap();
        entityMap.put(EntityMeta.ArchiveDirectory.USE.code(), use);
        entityMap.put(EntityMeta.ArchiveDirectory.COUNT.code(), count);
        entityServiceWrapper.updateBySelective(EntityEnum.ARCHIVE_DIRECTORY,builder.build(), entityMap);
    }


}
