/*
 * Chooses the approval service for a tenant; the tenant id is not consulted, and every call
 * returns the ApprovalBpmServiceImpl bean from the Spring context.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.calnelor.elephant.archives.core.business.infrastructure.port.AbsApprovalService;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;

import org.springframework.stereotype.Service;

@Service
public class ApprovalFactory {

    public AbsApprovalService createApprovalService(long tenantId) {
        return SpringContextUtils.getBean(ApprovalBpmServiceImpl.class);
    }

}
