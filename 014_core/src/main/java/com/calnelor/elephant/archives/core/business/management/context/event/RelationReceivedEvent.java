/*
 * Holds two ArchiveIndex lists and has no builder, so it is created through the all-args
 * constructor, which takes the original list first.
 */
package com.calnelor.elephant.archives.core.business.management.context.event;

import com.calnelor.elephantarchives.entity.ArchiveIndex;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class RelationReceivedEvent {

    List<ArchiveIndex> orignalArchiveIndexList;

    private List<ArchiveIndex> archiveIndexList;
}
