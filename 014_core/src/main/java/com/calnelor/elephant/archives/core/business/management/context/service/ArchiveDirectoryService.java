package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.ChangeResult;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryEditCommand;

import java.util.Collection;

/**
 * 档案目录操作
 *
 */
public interface ArchiveDirectoryService {

    /**
     * 构建树
     * @param tree 四类表原始数据树
     * @param directory 新节点
     * @return 有变更的节点集合
     */
    Collection<ArchiveDirectoryEntity> createDirectory(Tree<ArchiveDirectoryEntity> tree, ArchiveDirectoryEntity directory);

    /**
     * 修改树
     * @param tree 四类表原始数据树
     * @param directory 新节点
     * @param command 操作指令
     */
    void editDirectory(Tree<ArchiveDirectoryEntity> tree, ArchiveDirectoryEntity directory, DirectoryEditCommand command);

    /**
     * 删除树
     * @param tree 四类表原始数据树
     * @param directory 新节点
     * @return 树的变更结果
     */
    ChangeResult<ArchiveDirectoryEntity> deleteDirectory(Tree<ArchiveDirectoryEntity> tree, ArchiveDirectoryEntity directory);


}
