/*
 * Static conversion helpers that the mapper classes call for fields needing more than a plain
 * copy: archive DTO lists, borrow-attribute strings, time values and archive-type strings. The
 * three @Named methods can be chosen by name from MapStruct mapping annotations.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.util.DateUtil;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.mapstruct.Named;

public final class MapperUtil {

    /**
     * Null and empty input both return Collections.emptyList(), which cannot be modified.
     * Otherwise each ArchiveDto becomes an Archive built from its id and the ArchivesTypeEnum
     * resolved from its type.
     */
    public static List<Archive> asArchive(List<ArchiveDto> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return list.stream().map(archiveDto -> new Archive(archiveDto.getId(),
                EnumUtil.fromValue(ArchivesTypeEnum.class, archiveDto.getType()))).collect(Collectors.toList());
    }

    /**
     * Falls back to GROUP whenever fromValue yields an empty Optional.
     */
    public static BorrowAttributeEnum asBorrowAttribute(String borrowAttribute) {
        return BorrowAttributeEnum.fromValue(borrowAttribute).orElse(BorrowAttributeEnum.GROUP);
    }

    /**
     * Null-safe wrapper: a null input returns null without calling DateUtil.
     */
    @Named("asTimeMils")
    public static Long asTimeMils(LocalDateTime localDateTime) {
        if (null == localDateTime) {
            return null;
        }
        return DateUtil.asTimeMils(localDateTime);
    }

    /**
     * Same null rule as asTimeMils, in the other direction.
     */
    @Named("asLocalDateTime")
    public static LocalDateTime asLocalDateTime(Long timeMils) {
        if (null == timeMils) {
            return null;
        }
        return DateUtil.asLocalDateTime(timeMils);
    }

    @Named("asArchivesTypeEnum")
    public static ArchivesTypeEnum type(String value) {
        return ArchivesTypeEnum.fromValueAbsolute(value);
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private MapperUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
