/*
 * Carries account-receive input for the rules: the main record map and archives type, a detail
 * pair of entity kind and row maps, the attached file entities and a ReceiveResponse.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.domain;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.verifier.BaseRuleData;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;

import io.vavr.Tuple2;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class AccountReceiveData implements BaseRuleData<Object> {

    private Map<String,Object> mainData;

    private ArchivesTypeEnum entityType;

    /**
     * Typed as Object, so code reading what a rule stored here must cast it.
     */
    private Object processResult;

    /**
     * 明细：实体类型及明细数据
     */
    private Tuple2<EntityEnum,List<Map<String,Object>>> detail;

    /**
     * file list
     */
    private List<ArchiveFileEntity> fileList;


    private ReceiveResponse receiveResponse;
}
