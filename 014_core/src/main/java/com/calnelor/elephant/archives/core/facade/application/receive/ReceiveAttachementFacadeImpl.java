/*
 * Receives a batch of attachment entities and fills in their derived status fields. It turns each
 * entity into a field map completed by CommonService, then hands the maps with their file lists to
 * ReceiveService as attachment records. The setters change the caller's entities in place before
 * conversion. One try covers the whole stream and service call, so any exception fails the entire
 * batch with a single failed response rather than failing per entity.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ReceiveAttachementFacadeImpl implements ReceiveAttachementFacade {
    private final TenantService tenantService;
    private final CompanyService companyService;
    private final OrgService orgService;
    private final CommonService commonService;
    private final ReceiveService receiveService;

    private final ContextService contextService;

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveAttachements(List<AttachementEntity> entitys) {
        try {
            final List<Tuple2<Map<String, Object>, List<ArchiveFileEntity>>> list = entitys.stream().map(entity -> {
                // Material status is overwritten from the custody form type code. The next line
                // derives the material situation from that new value, so these two steps must keep
                // this order.
                entity.setMaterialStatus(SituationConverter.toMaterialStatus(CustodyFormType.fromCode(entity.getCustodyFormType())));
                entity.setMaterialSituation(SituationConverter.toSituation(MaterialStatus.fromCode(entity.getMaterialStatus())));
                // A blank sensitive flag leaves the sensitive situation untouched. The literal
                // -99999 is copied across without a dictionary lookup, and any other code is
                // mapped through UniteYesNo.
                if (StringUtils.isNotBlank(entity.getSensitiveFlag())) {
                    if ("-99999".equals(entity.getSensitiveFlag())) {
                        entity.setSensitiveSituation("-99999");
                    } else {
                        entity.setSensitiveSituation(SituationConverter.toHasOrNot(UniteYesNo.fromCode(entity.getSensitiveFlag())));
                    }
                }
                // Borrow status follows the same three cases: blank is skipped, -99999 is copied
                // as is, and other codes go through the BorrowStatus lookup.
                if (StringUtils.isNotBlank(entity.getBorrowStatus())) {
                    if ("-99999".equals(entity.getBorrowStatus())) {
                        entity.setBorrowSituation("-99999");
                    } else {
                        entity.setBorrowSituation(SituationConverter.toSituation(BorrowStatus.fromCode(entity.getBorrowStatus())));
                    }
                }

                // The map is built after the setters so it carries the derived fields. The two
                // CommonService calls then add entries to it, the second keyed by the attachment
                // archive type.
                final Map<String, Object> map = ToMapConverter.entity2map(entity);
                commonService.assemblyUserCenterInfo(map);
                commonService.assemblyAccountData(ArchivesTypeEnum.ATTACHMENT, map);
                return Tuple.of(map, entity.getFiles());
            }).collect(Collectors.toList());

            // An empty input list yields an empty tuple list that is still passed on. The
            // service's result list is wrapped in an ok response.
            return CommonResponse.ok("成功", receiveService.createNoDetails(list, EntityEnum.ATTACHEMENT));
        } catch (Exception e) {
            log.error("接收附件整体失败！", e);
            return CommonResponse.failed("接收失败！" + e.getMessage());
        }
    }

}
