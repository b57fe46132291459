/*
 * Answers the resource check by asking the dictionary facade for the bill detail resource list for
 * the given tenant, page, scene and bill. It then tests whether that list contains the code.
 */
package com.calnelor.elephant.image.core.business.application.auth.service.impl;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.auth.service.DataResourceService;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.DictionaryFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 账单资源权限服务类接口实现
 */
@Repository
public class DataResourceServiceImpl implements DataResourceService {

    private final DictionaryFacade dictionaryFacade;

    /**
     * 是否存在账单详情资源权限
     */
    @Override
    public boolean existBillDetailResourceAuth(Long tenantId, String pageCode, String scene, BaseBillEntity baseBill, String resourceCode) {
        // An empty resource code returns false before the facade is called.
        if (ValidatorUtil.isEmpty(resourceCode)) {
            return false;
        }
        List<String> resources = this.dictionaryFacade.getBillDetailResourceList(tenantId, pageCode, scene, baseBill);
        // A null or empty list from the facade also gives false. Matching uses List.contains, so
        // it is exact String equality.
        if(ValidatorUtil.isNotEmpty(resources) && resources.contains(resourceCode)){
            return true;
        }
        return false;
    }

    public DataResourceServiceImpl(DictionaryFacade dictionaryFacade) {
        this.dictionaryFacade = dictionaryFacade;
    }
}
