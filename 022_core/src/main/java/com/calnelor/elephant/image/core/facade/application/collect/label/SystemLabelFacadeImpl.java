/*
 * Spring service that implements SystemLabelFacade by handing each call unchanged to the injected
 * SystemLabelService and returning that service's result. It holds no state of its own beyond that
 * service reference.
 */
package com.calnelor.elephant.image.core.facade.application.collect.label;

import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.imagesaas.entity.SystemLabel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SystemLabelFacadeImpl implements SystemLabelFacade {

    private static final Logger log = LoggerFactory.getLogger(SystemLabelFacadeImpl.class);

    /**
     * Set once through the constructor; every facade method delegates here, so behaviour on null
     * arguments or missing rows is whatever the service does.
     */
    private final SystemLabelService systemLabelService;

    /**
     * 保存系统标签
     * @param systemLabel 系统标签
     * @return Long
     */
    @Override
    public Long save(SystemLabel systemLabel) {
        return systemLabelService.save(systemLabel);
    }

    /**
     * 根据租户、号段查询业务标签设置
     * @param tenantId 租户id
     * @param workflowNo 号段
     * @return List<SystemLabel>
     */
    @Override
    public List<SystemLabel> selectList(Long tenantId, String workflowNo) {
        return systemLabelService.selectList(tenantId, workflowNo);
    }

    /**
     * Looks labels up by a list of ids rather than by tenant and workflow number.
     */
    @Override
    public List<SystemLabel> selectList(List<Long> labelIds) {
        return systemLabelService.selectList(labelIds);
    }

    /**
     * Returns the service's Boolean as is, passing tenant, name and id through together.
     */
    @Override
    public Boolean checkLabelName(Long tenantId, String labelName, Long id) {
        return systemLabelService.checkLabelName(tenantId, labelName, id);
    }


    /**
     * The only constructor, so Spring injects SystemLabelService through it and the final field
     * cannot change afterwards.
     */
    public SystemLabelFacadeImpl(SystemLabelService systemLabelService) {
        this.systemLabelService = systemLabelService;
    }
}
