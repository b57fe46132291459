/*
 * Decides whether a bill's detail may be viewed. A configuration switch decides whether the check
 * runs at all. When it runs, basic inputs are checked before the decision is passed to the data
 * resource service.
 */
package com.calnelor.elephant.image.core.facade.application.auth;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.auth.service.DataResourceService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DataResourceFacadeImpl implements DataResourceFacade {
    private static final Logger log = LoggerFactory.getLogger(DataResourceFacadeImpl.class);

    private final DataResourceService dataResourceService;


    /**
     * 数据权限是否打开 true/false
     */
    @Value("${image.auth.data:false}")
    private boolean dataAuth;

    @Override
    public boolean existBillDetailResourceAuth(Long tenantId, String pageCode, String scene, BaseBillEntity baseBill, String resourceCode) {
        // With the switch off, which is the default, every request is allowed.
        if (!dataAuth) {
            return true;
        }
        // A missing tenant id or page code, or a null bill, denies access. Scene and resourceCode
        // are not checked and go to the service as given.
        if (ValidatorUtil.isEmpty(tenantId) || ValidatorUtil.isEmpty(pageCode) || baseBill == null) {
            return false;
        }
        return dataResourceService.existBillDetailResourceAuth(tenantId, pageCode, scene, baseBill, resourceCode);
    }

    public DataResourceFacadeImpl(DataResourceService dataResourceService) {
        this.dataResourceService = dataResourceService;
    }
}
