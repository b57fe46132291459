/*
 * Attachment archive service that plugs into AbstractArchiveService through typeEnum and
 * archivesBusinessFilter. Listing goes through the generic PlainEntityServiceWrapper with an
 * entity class looked up by name. The filter converts the record map to an AttachementEntity and,
 * when judgeCustodyFormTypeUpdateFlag says so, marks the map with a custody-form-type update flag.
 * That decision is an ordered chain: business type code _1 never flags, custody form type _1
 * always flags, and otherwise a flag needs a linked expand id, custody form type _3, and an expand
 * record with manual flag _1 loaded through ArchiveObjectExpandRepository.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.entity.ArchiveObjectExpandEntity;
import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveObjectExpandRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.AttachmentService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.ManualFlag;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class AttachmentServiceImpl extends AbstractArchiveService implements AttachmentService {

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    private final ArchiveObjectExpandRepository expandRepository;

    @Override
    public DataCollection<Map<String, Object>> listAttachment(ConditionQueryRequest conditionQueryRequest) {
        // The entity class is resolved from the string "attachement" on every call and the
        // caller's query request is passed through unchanged.
        return plainEntityServiceWrapper.findByCondition(plainEntityServiceWrapper.getEntityClass("attachement"), conditionQueryRequest);
    }

    @Override
    protected ArchivesTypeEnum typeEnum() {
        return ArchivesTypeEnum.ATTACHMENT;
    }

    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        // The entity is built only to evaluate the rule; the flag is written into the same map
        // that was passed in, which is then returned. When the rule says no, the key is not added.
        AttachementEntity entity = ToMapConverter.map2entity(archiveMap, AttachementEntity.class);
        if(this.judgeCustodyFormTypeUpdateFlag(entity)) {
            archiveMap.put("custody_from_type_update_flag", UniteYesNo._1);
        }
        return archiveMap;
    }

    @Override
    public boolean judgeCustodyFormTypeUpdateFlag(AttachementEntity entity) {
        // This test comes first, so business type _1 wins over any custody form type, including
        // _1.
        if(BusinessType._1.getCode().equals(entity.getBusinessType())) {
            return false;
        }

        if(CustodyFormType._1.getCode().equals(entity.getCustodyFormType())) {
            return true;
        }else {
            //取出关联的扩展对象id
            Long expandId = CommonTools.getLong(entity.getExt().get("attachementOtoExpand.id"));
            if(expandId == null) {
                return false;
            }
            // Only custody form type _3 can reach the repository lookup; any other type that is
            // not _1 returns false here.
            if(!CustodyFormType._3.getCode().equals(entity.getCustodyFormType())) {
                return false;
            }
            // The repository result is wrapped because it may be null; a missing expand record
            // counts as not flagged.
            Optional<ArchiveObjectExpandEntity> expand =
                Optional.ofNullable(expandRepository.queryByExpandId(expandId));
            return expand.isPresent() && ManualFlag._1.getCode().equals(expand.get().getManualFlagCustodyType());
        }
    }

    /**
     * Both collaborators are supplied through the constructor and kept in final fields.
     */
    public AttachmentServiceImpl(final PlainEntityServiceWrapper plainEntityServiceWrapper,
                                 final ArchiveObjectExpandRepository expandRepository){
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.expandRepository = expandRepository;
    }

}
