package com.calnelor.elephant.archives.core.business.management.context.event;

import com.calnelor.elephantarchives.entity.ArchiveIndex;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 *relation calculate completed event, event data class,
 */
@Data
@AllArgsConstructor
public class RelationCalculateCompletedEvent {

  /**
   * indexes whose relation calculation has completed
   */
  private List<ArchiveIndex> archiveIndexList;
}
