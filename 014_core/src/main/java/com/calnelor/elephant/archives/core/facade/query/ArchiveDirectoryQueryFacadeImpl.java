/*
 * Serves directory reads, mostly by handing the tenant id straight to DirectoryRepository. The two
 * hierarchy lookups first load the directory record by primary key and then walk the tree the
 * caller supplies. One joins the ancestors with the subtree; the other returns the ancestors
 * including the directory itself. Both return null, not an empty list, when the repository finds
 * no record for the id.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.management.context.repository.DirectoryRepository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArchiveDirectoryQueryFacadeImpl implements ArchiveDirectoryQueryFacade {

    private final DirectoryRepository directoryRepository;


    @Override
    public List<ArchiveDirectoryEntity> findAllDirectories(long tenant) {
        return directoryRepository.findAll(tenant);
    }

    @Override
    public Tree<ArchiveDirectoryEntity> findTree(long tenant) {
        return directoryRepository.findTree(tenant);
    }

    @Override
    public List<ArchiveDirectoryEntity> findHierarchyDirectories(Tree<ArchiveDirectoryEntity> directoryTree, Long directoryId) {
        ArchiveDirectoryEntity directoryEntity = directoryRepository.findOneByPrimaryKey(directoryId);
        // Parents come first with the node excluded (false), then the subtree with the node
        // included (true), so the node appears once. For root > A > B with child C, asking for B
        // yields root and A, then B and C, each part in the order the tree returns it.
        return Optional.ofNullable(directoryEntity)
                .map(node -> Stream.of(directoryTree.getParentNodes(node, false), directoryTree.getSubTree(node, true))
                        .flatMap(Collection::stream).collect(Collectors.toList()))
                .orElse(null);

    }

    @Override
    public List<ArchiveDirectoryEntity> findParentDirectories(Tree<ArchiveDirectoryEntity> directoryTree, Long directoryId) {
        ArchiveDirectoryEntity directoryEntity = directoryRepository.findOneByPrimaryKey(directoryId);
        // Wrapping the single collection in Stream.of and then flatMap copies it into a new List.
        // The true flag includes the directory itself.
        return Optional.ofNullable(directoryEntity)
                .map(node -> Stream.of(directoryTree.getParentNodes(node, true))
                        .flatMap(Collection::stream).collect(Collectors.toList()))
                .orElse(null);
    }

    @Override
    public ArchiveDirectoryEntity getRoot(long tenantId) {
        return directoryRepository.findRoot(tenantId);
    }

    @Override
    public List<ArchiveDirectoryEntity> listChildren(long tenantId, long parentId) {
        return directoryRepository.findChildren(tenantId,parentId);
    }

    public ArchiveDirectoryQueryFacadeImpl(DirectoryRepository directoryRepository) {
        this.directoryRepository = directoryRepository;
    }


}
