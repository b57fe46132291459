/*
 * Declares the write operations on a tenant's archive directory tree. Create and edit return the
 * resulting directory as a DTO, while delete and move take ids and return nothing.
 */
package com.calnelor.elephant.archives.core.facade.entity;

import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryEditCommand;

public interface ArchiveDirectoryFacade {

    /**
     * 创建目录
     * @param directoryDto
     */
    DirectoryDto createDirectory(DirectoryDto directoryDto);

    /**
     * 编辑目录
     */
    DirectoryDto editDirectory(DirectoryEditCommand directoryEditCommand);

    /**
     * 删除目录
     * @param id
     */
    void deleteDirectory(long id);


    /**
     * 移动目录
     * @param id
     * @param parentId
     */
    void moveDirectory(long id, long parentId);

}
