/*
 * Validates and applies directory changes to an in-memory Tree of ArchiveDirectoryEntity nodes:
 * create, edit of name and number, and delete. Each operation runs its conflict checks first and
 * throws BusinessException before the tree or the node is touched. Structural changes go through
 * the Tree's own addRoot, addNode and removeNode. Directory numbers must be unique across the
 * whole tree, while names are only checked against the nodes the tree returns for the same parent
 * id. The service keeps no state of its own; the tree is passed in and the affected directories
 * come back to the caller.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.google.common.base.Preconditions;
import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.ChangeResult;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveDirectoryService;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryEditCommand;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ArchiveDirectoryServiceImpl implements ArchiveDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(ArchiveDirectoryServiceImpl.class);

    @Override
    public Collection<ArchiveDirectoryEntity> createDirectory(Tree<ArchiveDirectoryEntity> tree, ArchiveDirectoryEntity node) {

        // The number check runs before the root/child branch, so root directories are held to the
        // same tree-wide uniqueness rule.
        tree.getNodes().stream().filter(n -> StringUtils.equals(n.getDirectoryNo(), node.getDirectoryNo()))
                .findAny().ifPresent(n -> {
            throw new BusinessException("目录编号:{} 已经存在", n.getDirectoryNo());
        });


        // A parent id that NumberUtils does not count as positive (for example 0) makes the node a
        // root. Roots skip the sibling-name check, and the empty list reports that no other
        // directory was affected.
        if(!NumberUtils.isPositive(node.getParentId())){
            tree.addRoot(node);
            return Collections.emptyList();
        }else {
            // Names only clash with nodes the tree returns for this parent id. This check runs
            // before the parent lookup, so a clash is reported even when the parent id matches no
            // node.
            tree.getSameLevelNodes(node.getParentId()).stream().filter(n -> StringUtils.equals(n.getDirectoryName(), node.getDirectoryName()))
                    .findAny().ifPresent(n -> {
                throw new BusinessException("目录名:{} 已经存在", n.getDirectoryName());
            });

            ArchiveDirectoryEntity parent = tree.getNode(node.getParentId());

            // A missing parent fails with Guava's IllegalArgumentException rather than
            // BusinessException, after both uniqueness checks have passed.
            Preconditions.checkArgument(parent != null,"指定父目录不存在");

            //添加并返回受影响的目录集合
           return tree.addNode(parent, node);

        }
    }

    @Override
    public void editDirectory(Tree<ArchiveDirectoryEntity> tree, ArchiveDirectoryEntity node, DirectoryEditCommand editCommand) {
        // The number check is skipped when the number is unchanged, so a node never clashes with
        // its own current number.
        if(!StringUtils.equals(node.getDirectoryNo(), editCommand.getDirectoryNo())){
            //检查目录编号是否冲突
            tree.getNodes().stream().filter(n ->
               StringUtils.equals(n.getDirectoryNo(),  editCommand.getDirectoryNo())
            ).findAny().ifPresent(n -> {
                throw new BusinessException("目录编号:{} 已经存在", n.getDirectoryNo());
            });
        }

        // The sibling-name check applies only to non-root nodes; a root can be renamed without any
        // name check.
        if(!StringUtils.equals(node.getName(), editCommand.getDirectoryName()) && NumberUtils.isPositive(node.getParentId())){
            //检查同级目录名称是否冲突
            tree.getSameLevelNodes(node.getParentId()).stream().filter(n ->
                    StringUtils.equals(editCommand.getDirectoryName(), n.getDirectoryName())).findAny().ifPresent(n -> {
                throw new BusinessException("目录名:{} 已经存在", n.getDirectoryName());
            });

        }

        // Both fields are assigned only after every check has passed, so a rejected edit leaves
        // the node unchanged.
        node.setDirectoryName(editCommand.getDirectoryName());
        node.setDirectoryNo(editCommand.getDirectoryNo());
    }

    @Override
    public ChangeResult<ArchiveDirectoryEntity> deleteDirectory(Tree<ArchiveDirectoryEntity> tree, ArchiveDirectoryEntity node) {

        // The whole subtree the tree returns for the node is checked, so one in-use directory
        // anywhere below blocks the delete before removeNode runs.
        List<ArchiveDirectoryEntity> subTree = tree.getSubTree(node, true);

        subTree.stream().filter(ArchiveDirectoryEntity::isUse).findAny().ifPresent(n -> {
            throw new BusinessException("目录名:{} 已经被使用", n.getDirectoryName());
        });

        return tree.removeNode(node);
    }
}
