/*
 * Lombok data holder for a directory id, an entity count and a Long-keyed map of Long values.
 */
package com.calnelor.elephant.archives.core.business.management.context.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@AllArgsConstructor
@Builder
public class DirectoryReceivedEvent {

    private Long useDirectoryId;

    private Long useEntityCount;

    private Map<Long, Long> unUseInfo;
}
