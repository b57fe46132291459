/*
 * Declares read operations over a tenant's archive directories: the flat list, the assembled tree,
 * the root, and the children of one parent. It also declares two lookups that resolve a
 * directory's ancestors, or its ancestors plus its subtree, inside a tree the caller passes in.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;

import java.util.List;

public interface ArchiveDirectoryQueryFacade {

    //根据租户查询所有的目录
    List<ArchiveDirectoryEntity> findAllDirectories(long tenant);


    Tree<ArchiveDirectoryEntity> findTree(long tenant);

    //根据目录ID查询所有级联的目录
    List<ArchiveDirectoryEntity> findHierarchyDirectories(Tree<ArchiveDirectoryEntity> directoryTree, Long directoryId);

    //根据目录ID,查询所有父目录包括他自身
    List<ArchiveDirectoryEntity> findParentDirectories(Tree<ArchiveDirectoryEntity> directoryTree, Long directoryId);

    //获取根节点
    ArchiveDirectoryEntity getRoot(long tenantId);


    //获取子节点
    List<ArchiveDirectoryEntity> listChildren(long tenantId, long parentId);
}
