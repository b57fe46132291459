/*
 * Lombok data holder for one directory: id is a primitive and defaults to 0, while parentId is a
 * wrapper and may be null.
 */
package com.calnelor.elephant.archives.core.facade.dto.directory;

import lombok.Data;

/**
 * 目录Dto
 *
 */
@Data
public class DirectoryDto {
  /**
   * 目录主键ID
   */
  private long id;

  /**
   * 目录编号
   */
  private String directoryNo;

  /**
   * 目录名称
   */
  private String directoryName;

  /**
   * 目录排序
   */
  private String directoryOrder;

  private String use;

  /**
   * 父节点ID
   */
  private Long parentId;
}
