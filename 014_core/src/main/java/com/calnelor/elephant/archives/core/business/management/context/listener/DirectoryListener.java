/*
 * Keeps directory usage flags and archive counts in step with received archives: when a
 * DirectoryReceivedEvent arrives, the entity count is added to the directory being used, and each
 * released directory's count is subtracted. Both paths go through useDirectory. It adjusts every
 * node returned by findParentByCurrentId and writes the new flag and count with updateUse.
 */
package com.calnelor.elephant.archives.core.business.management.context.listener;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.management.context.event.DirectoryReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.DirectoryRepository;
import com.calnelor.elephantarchives.dict.UniteYesNo;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 档案目录上送
 **/
@Slf4j
@Component
@RequiredArgsConstructor
public class DirectoryListener {

    private final DirectoryRepository directoryRepository;

    @EventListener
    public void directoryReceivedListener(DirectoryReceivedEvent event) {
        // The used directory is handled before the released ones, and either part is skipped when
        // its field is null.
        log.info("event listener directoryReceivedListener data:{}", event.toString());
        //占用目录,累加档案数
        Optional.ofNullable(event.getUseDirectoryId()).ifPresent(directoryId -> useDirectory(directoryId, event.getUseEntityCount(), false));
        //释放目录,扣减档案数
        Optional.ofNullable(event.getUnUseInfo()).ifPresent(unUseInfo -> unUseInfo.forEach((key, value) -> useDirectory(key, value, true)));
    }

    /**
     * entityCount is unboxed, so a null count throws NullPointerException. When adding, the flag
     * is always UniteYesNo._1. When releasing, the count is floored at zero, and the flag becomes
     * _0 once nothing remains: a node holding 3 that releases 5 computes -2 and stores 0 with _0.
     */
    private void useDirectory(Long directoryId, Long entityCount, boolean unUse) {
        List<ArchiveDirectoryEntity> nodes = directoryRepository.findParentByCurrentId(directoryId);
        nodes.forEach(node -> {
            long count = Optional.ofNullable(node.getCount()).orElse(0L) + entityCount;
            String use = UniteYesNo._1.getCode();
            if (unUse) {
                count = Optional.ofNullable(node.getCount()).orElse(0L) - entityCount;
                if (count <= 0L) {
                    use = UniteYesNo._0.getCode();
                    count = 0L;
                }
            }
            directoryRepository.updateUse(node.getId(), use, count);
        });
    }
}
