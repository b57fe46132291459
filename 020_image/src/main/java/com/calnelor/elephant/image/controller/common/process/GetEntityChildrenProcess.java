/*
 * Turns a config data mapping type code into an entity code, then loads that entity's child entity
 * classes for the current user's tenant and returns their codes. The attachment type is redirected
 * to the ticket entity. If no children are found, the result is a one-element list holding the
 * looked-up entity code itself.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.enums.config.ConfigDataMappingTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @ClassName GetEntityChildrenProcess
 * @Description 不同类型实体及子类实体
 */

@Service
public class GetEntityChildrenProcess extends AbstractKeyProcess<Integer, BaseRequest, List<String>> {

    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    protected CommonResponse<List<String>> process(Integer configDataMappingType, BaseRequest request) throws RuntimeException {
        // A current user is expected here, because its tenant id is read for the lookup below.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ConfigDataMappingTypeEnum configDataMappingTypeEnum = ConfigDataMappingTypeEnum.fromCode(configDataMappingType);
        // An unknown code and a type with no entity code both fail with the same message, before
        // any entity lookup happens.
        if (configDataMappingTypeEnum == null || configDataMappingTypeEnum.getEntityCode() == null) {
            return CommonResponse.failed("不存在的模板分类");
        }
        String entityCode = configDataMappingTypeEnum.getEntityCode();
        //附件类型不展示传递进来的类型，只处理ticket下面的类型
        if (configDataMappingTypeEnum == ConfigDataMappingTypeEnum.ATTACHMENT) {
            entityCode = "ticket";
        }
        // The tenant id is passed as its decimal string, for example tenant 42 becomes "42".
        List<IEntityClass> entityClasses = entityService.loadSonByCode(entityCode, Long.toString(authorizedUser.getTenantId()));
        List<String> entityCodes = entityClasses.stream().map(entityClass -> entityClass.code()).collect(Collectors.toList());
        // Falling back keeps the list non-empty. For example, the attachment type with no child
        // classes under ticket yields ["ticket"].
        if (entityCodes.isEmpty()) {
            entityCodes.add(entityCode);
        }
        return CommonResponse.ok("成功", entityCodes);
    }

}
