/*
 * Carries out archive directory writes for the tenant of the current user. Create, edit and delete
 * each load that tenant's whole directory tree from DirectoryRepository and let
 * ArchiveDirectoryService change nodes in memory. They then write the affected nodes back one at a
 * time through EntityServiceWrapper under ARCHIVE_DIRECTORY. The tenant comes from UserInfoHolder,
 * so these calls need a context that holds user info. Create writes the new node before it updates
 * the other nodes the service returns. Delete saves modified nodes before it deletes removed ones.
 */
package com.calnelor.elephant.archives.core.facade.entity;

import static com.calnelor.elephant.archives.core.business.enums.EntityEnum.ARCHIVE_DIRECTORY;

import com.google.common.base.Preconditions;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.ChangeResult;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.repository.DirectoryRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveDirectoryService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryEditCommand;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Collection;

import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArchiveDirectoryFacadeImpl implements ArchiveDirectoryFacade {

    /**
     * Used for every create, update, delete and single-record lookup against the entity store in
     * this class.
     */
    private final EntityServiceWrapper entityServiceWrapper;
    /**
     * Supplies the tenant's directory tree, which each write operation reads before it changes
     * anything.
     */
    private final DirectoryRepository directoryRepository;
    private final Converter converter;
    private final ArchiveDirectoryService archiveDirectoryService;


    @Override
    public DirectoryDto createDirectory(DirectoryDto directoryDto) {
        // isNotBlank rejects null, empty and whitespace-only values, so a bad number or name fails
        // with IllegalArgumentException before any repository call.
        Preconditions.checkArgument(StringUtils.isNotBlank(directoryDto.getDirectoryNo()), "目录编号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(directoryDto.getDirectoryName()), "目录名称不能为空");

        //获取目录树
        Tree<ArchiveDirectoryEntity> tree = directoryRepository.findTree(UserInfoHolder.get().getTenantId());
        //创建节点
        ArchiveDirectoryEntity node = converter.to(directoryDto);
        // The service receives the freshly loaded tree and the new node. Every node in the
        // returned collection is saved below with updateById, while node itself is written
        // separately with createWithWriteId.
        Collection<ArchiveDirectoryEntity> directory = archiveDirectoryService.createDirectory(tree, node);

        //创建原始节点
        entityServiceWrapper.createWithWriteId(ARCHIVE_DIRECTORY, node);
        //更新
        directory.forEach(n -> entityServiceWrapper.updateById(ARCHIVE_DIRECTORY, n.getId(), n.toOQSMap()));


        // The DTO is built from node after the service and the create call have run, so it
        // reflects node as it stands after both.
        return converter.to(node);
    }

    @Override
    public DirectoryDto editDirectory(@Valid DirectoryEditCommand directoryEditCommand) {
        //获取目录树
        Tree<ArchiveDirectoryEntity> tree = directoryRepository.findTree(UserInfoHolder.get().getTenantId());
        // The node is taken from the tree that was just loaded, not fetched by id, so an id
        // missing from this tenant's tree is reported as a deleted directory.
        ArchiveDirectoryEntity node = tree.getNode(directoryEditCommand.getId());
        if (node == null) {
            throw new BusinessException("目录已经被删除");
        }
        //修改目录
        archiveDirectoryService.editDirectory(tree, node, directoryEditCommand);
        //更新
        entityServiceWrapper.updateById(ARCHIVE_DIRECTORY, node.getId(), node.toOQSMap());
        // Only node is written back before the conversion.
        return converter.to(node);

    }

    @Override
    public void deleteDirectory(long id) {
        // Existence and the in-use flag are checked on the stored record fetched by id, before the
        // tree is loaded.
        ArchiveDirectoryEntity one = entityServiceWrapper.findOne(ARCHIVE_DIRECTORY, id,
                ArchiveDirectoryEntity::fromOQSMap);

        if (one == null) {
            throw new BusinessException("目录不存在");
        }

        // A directory whose isUse flag is set is refused here, so nothing in the tree is changed
        // or saved.
        if (one.isUse()) {
            throw new BusinessException("目录被使用，不能删除");
        }


        //获取目录树
        Tree<ArchiveDirectoryEntity> tree = directoryRepository.findTree(UserInfoHolder.get().getTenantId());
        //删除目录
        ArchiveDirectoryEntity node = tree.getNode(id);
        // The service reports the nodes it modified and the nodes it removed. Modifications are
        // persisted first, and removed nodes are deleted by id afterwards.
        ChangeResult<ArchiveDirectoryEntity> changeResult = archiveDirectoryService.deleteDirectory(tree, node);
        //保存修改
        changeResult.getModifiedNodes().forEach(n -> entityServiceWrapper.updateById(ARCHIVE_DIRECTORY, n.getId(), n.toOQSMap()));
        //删除节点
        changeResult.getRemovedNodes().forEach(n -> entityServiceWrapper.deleteOne(ARCHIVE_DIRECTORY, n.getId()));

    }

    @Override
    public void moveDirectory(long id, long parentId) {

    }

    /**
     * Spring injects all four collaborators through this only constructor.
     */
    public ArchiveDirectoryFacadeImpl(EntityServiceWrapper entityServiceWrapper, DirectoryRepository directoryRepository, Converter converter, ArchiveDirectoryService archiveDirectoryService) {
        this.entityServiceWrapper = entityServiceWrapper;
        this.directoryRepository = directoryRepository;
        this.converter = converter;
        this.archiveDirectoryService = archiveDirectoryService;
    }
}
