/*
 * Fetches the full details of one archive as a map. The string type is turned into an
 * ArchivesTypeEnum, which chooses the kind of archive QueryFacade reads.
 */
package com.calnelor.elephant.archives.controller.common.process;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.facade.query.QueryFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class ArchiveQueryProcess {
  private final QueryFacade queryFacade;

  public Map<String, Object> queryArchive(long archivesId, String type) {
    // type must be a decimal integer such as "2". A null or non-numeric value makes
    // Integer.valueOf throw NumberFormatException before any lookup.
    ArchivesTypeEnum archivesTypeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, Integer.valueOf(type));
    return queryFacade.queryArchiveDetails(archivesTypeEnum, archivesId);
  }
}
