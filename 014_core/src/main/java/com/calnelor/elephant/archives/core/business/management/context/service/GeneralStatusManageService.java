package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.GeneralResourceChange;

/**
 * 绑定状态管理接口.
 */
public interface GeneralStatusManageService {

    /**
     * 加入资源池.
     *
     * @param resourceChange 资源调整
     */
    void updateJoinResources(GeneralResourceChange resourceChange);

}
