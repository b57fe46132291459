/*
 * Makes tenant-aware merging of ext_fields available as a Spring bean. It passes the tenant id,
 * microservice filter and data unchanged to DictionaryService and returns that JSONObject as is.
 */
package com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@AllArgsConstructor
public class ExtFieldsReceiveFacadeImpl implements ExtFieldsReceiveFacade {

    /**
     * The Lombok-generated constructor fills this field, and it is final, so it is set once per
     * bean.
     */
    private final DictionaryService dictionaryService;

    @Override
    public JSONObject getExtFields(Long tenantId, ReceiveFilterEnums filterEnum, JSONObject data){
        return dictionaryService.getExtFields(tenantId, filterEnum, data);
    }
}
